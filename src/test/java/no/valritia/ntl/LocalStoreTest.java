package no.valritia.ntl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.helpers.MDbHelper;
import no.valritia.ntl.utils.LocalStoreUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
	private MainActivity activity;
	/**
	 * Each send takes the next cid, so answer() reads the reply to the latest send.
	 */
	private int cid = 10;

	@Before
	public void start() throws Exception {
		activity = TestApp.launch();
	}

	/** The page's LocalStore link, past the subscription check as BridgeController passes it once subscribed. */
	private String send(String link) {
		cid++;
		MDbHelper.getInstance(activity).doAction(Bridge.getBridge(link + "&cid=" + cid), 0);
		return link;
	}

	private String answer() throws InterruptedException {
		return TestApp.answer(activity, cid);
	}

	private JSONArray result(String link) throws Exception {
		send(link);
		String answer = answer();
		assertTrue(answer, answer.contains("\"result\": "));
		// Cuts the JSON between "result": and , "cid". The 10 is the length of "result": plus its
		// space.
		return new JSONArray(answer.substring(answer.indexOf("\"result\": ") + 10, answer.lastIndexOf(", \"cid\"")));
	}

	private String insertPeople() throws Exception {
		// key=name makes names unique, so a second Ann later answers 4006.
		JSONArray ids = result("bridge://LocalStore/insert?object=people&key=name&js_value=" + Uri.encode(
				"[{\"name\":\"Ann\",\"age\":30,\"address\":{\"city\":\"Oslo\"},\"tags\":[\"a\",\"b\"]},"
						+ "{\"name\":\"Bob\",\"age\":25,\"server_id\":\"s1\"}]"));
		assertEquals(2, ids.length());
		// The first id belongs to Ann, the first row sent.
		return ids.getJSONObject(0).getString("UUID");
	}

	@Test
	public void insertThenSelectAnswersWhatWasStored() throws Exception {
		String ann = insertPeople();

		// In descending age, Ann (30) comes before Bob (25).
		JSONArray all = result("bridge://LocalStore/select?object=people&sort_field=age&sort=desc");
		assertEquals(2, all.length());
		JSONObject first = all.getJSONObject(0);
		assertEquals(ann, first.getString("UUID"));
		assertEquals("Oslo", first.getJSONObject("address").getString("city"));
		assertEquals("[\"a\",\"b\"]", first.getJSONArray("tags").toString());
		// Rows inserted here carry the flag new.
		assertEquals("new", first.getString("flag"));

		// start=1 skips one row: in ascending age Bob is skipped and Ann remains.
		JSONArray page = result("bridge://LocalStore/select?object=people&sort_field=age&sort=asc&limit=1&start=1");
		assertEquals(1, page.length());
		assertEquals("Ann", page.getJSONObject(0).getString("name"));
		// id matches server_id, not UUID.
		assertEquals("Bob", result("bridge://LocalStore/select?object=people&id=s1").getJSONObject(0).getString("name"));
	}

	@Test
	public void selectKeepsOnlyTheAskedFieldsAndSortsWholeWithDecimalNumbers() throws Exception {
		insertPeople();
		// Keeping only name drops the nested address and tags as well.
		JSONArray names = MDbHelper.selectObjects("people", null, new ArrayList<>(Arrays.asList("name")), null, null, null, null);
		assertEquals("{\"name\":\"Ann\"}", names.getJSONObject(0).toString());
		// Sorting goes by numeric value, not text, so 2.5 lands between 1 and 3.
		assertEquals("[{\"n\":1},{\"n\":2.5},{\"n\":3}]",
				LocalStoreUtils.getInstance(activity).sortJsonArray(new JSONArray("[{\"n\":2.5},{\"n\":1},{\"n\":3}]"), "n", true));
	}

	@Test
	public void aFieldMissingFromTheFirstRowIsStillSelectedAndQuotesReachThePage() throws Exception {
		// The first row lacks size, yet the select must still carry it from the second. The single
		// quote in Ann's must reach the page intact.
		result("bridge://LocalStore/insert?object=notes&js_value=" + Uri.encode("[{\"text\":\"Ann's\"},{\"text\":\"b\",\"size\":2.5}]"));
		JSONArray notes = result("bridge://LocalStore/select?object=notes&sort_field=text&sort=asc");
		assertEquals(2, notes.length());
		assertEquals("Ann's", notes.getJSONObject(0).getString("text"));
		assertEquals(2.5, notes.getJSONObject(1).getDouble("size"), 0);
	}

	@Test
	public void updateByUuidAndByField() throws Exception {
		String ann = insertPeople();
		JSONArray updated = result("bridge://LocalStore/update?object=people&js_value=" + Uri.encode("[{\"UUID\":\"" + ann + "\",\"age\":31}]"));
		assertEquals(ann, updated.getJSONObject(0).getString("UUID"));
		// field and value pick the rows to change, and js_value holds the new fields.
		result("bridge://LocalStore/update?object=people&field=name&value=Bob&js_value=" + Uri.encode("[{\"age\":26}]"));

		JSONArray people = result("bridge://LocalStore/select?object=people&sort_field=name&sort=asc");
		assertEquals(31, people.getJSONObject(0).getInt("age"));
		// Ann has no server_id and stays new. Bob, who has s1, becomes modified.
		assertEquals("new", people.getJSONObject(0).getString("flag"));
		assertEquals(26, people.getJSONObject(1).getInt("age"));
		assertEquals("modified", people.getJSONObject(1).getString("flag"));
	}

	@Test
	public void deleteFlagsAServerRowAndRemovesANewOne() throws Exception {
		insertPeople();
		// A delete answers the rows it deleted.
		assertEquals("s1", result("bridge://LocalStore/delete?object=people&field=name&value=Bob").getJSONObject(0).getString("server_id"));
		// Ann was only ever local, so she is removed outright, while Bob stays as a row flagged
		// deleted.
		result("bridge://LocalStore/delete?object=people&field=name&value=Ann");

		JSONArray left = result("bridge://LocalStore/select?object=people");
		assertEquals(1, left.length());
		assertEquals("deleted", left.getJSONObject(0).getString("flag"));
		// A table never written selects as empty, not as an error.
		assertEquals(0, result("bridge://LocalStore/select?object=address").length());
	}

	@Test
	public void errorsAnswerTheirCodes() throws Exception {
		insertPeople();
		// 4006 means a name already stored under key=name.
		send("bridge://LocalStore/insert?object=people&key=name&js_value=" + Uri.encode("[{\"name\":\"Ann\"}]"));
		assertTrue(answer().contains("\"error\": {\"code\":4006"));
		// 4009 means a duplicate key within a single insert.
		send("bridge://LocalStore/insert?object=people&key=name&js_value=" + Uri.encode("[{\"name\":\"Cy\"},{\"name\":\"Cy\"}]"));
		assertTrue(answer().contains("\"error\": {\"code\":4009"));
		// 4002 means js_value is not JSON.
		send("bridge://LocalStore/insert?object=people&js_value=" + Uri.encode("[{bad"));
		assertTrue(answer().contains("\"error\": {\"code\":4002"));
		// 4013 means no row has that UUID.
		send("bridge://LocalStore/update?object=people&js_value=" + Uri.encode("[{\"UUID\":\"none\",\"age\":1}]"));
		assertTrue(answer().contains("\"error\": {\"code\":4013"));
		// A limit that is not a number also answers 4002.
		send("bridge://LocalStore/select?object=people&limit=ten");
		assertTrue(answer().contains("\"error\": {\"code\":4002"));
		// a field that the table lacks: the error is answered and the database stays free for the next write
		send("bridge://LocalStore/update?object=people&field=height&value=2&js_value=" + Uri.encode("[{\"age\":1}]"));
		assertTrue(answer().contains("\"error\": {\"code\":4002"));
		send("bridge://LocalStore/delete?object=people&field=height&value=2");
		assertTrue(answer().contains("\"error\": {\"code\":4002"));
		assertEquals(1, result("bridge://LocalStore/insert?object=people&js_value=" + Uri.encode("[{\"name\":\"Di\"}]")).length());
	}

	@Test
	public void pageVariablesAreAskedThroughTheJavascriptInterface() throws Exception {
		send("bridge://LocalStore/insert?object=people&val=newPeople");
		String call = TestApp.answerVariable(activity, "[{\"name\":\"Dan\",\"age\":40},{\"name\":\"Eve\",\"age\":41}]", null);
		assertTrue(call, call.startsWith("javascript:UNIVERSAL_JS_INTERFACE.getVariable(window.newPeople,\""));
		// The regex keeps only the ids array between "result": and , "cid".
		JSONArray ids = new JSONArray(answer().replaceAll(".*\"result\": (\\[.*\\]), \"cid\".*", "$1"));

		send("bridge://LocalStore/select?object=people&where=olderThan40");
		// The where variable holds an object with an SQL condition, supplied in the second slot.
		// age > 40 keeps Eve (41) and drops Dan (40).
		assertTrue(TestApp.answerVariable(activity, "", "{\"sql\":\"age > 40\"}").endsWith(",window.olderThan40);"));
		String older = answer();
		assertTrue(older, older.contains("\"name\":\"Eve\"") && !older.contains("Dan"));

		send("bridge://LocalStore/delete?object=people&val=gone");
		// Dan's row is still new, so the delete removes it and leaves only Eve.
		TestApp.answerVariable(activity, "[{\"UUID\":\"" + ids.getJSONObject(0).getString("UUID") + "\"}]", "");
		assertTrue(answer().contains(ids.getJSONObject(0).getString("UUID")));
		assertEquals(1, result("bridge://LocalStore/select?object=people").length());

		send("bridge://LocalStore/select?object=people&where=bad");
		// A where value that is not JSON answers 4002.
		TestApp.answerVariable(activity, "", "not json");
		assertTrue(answer().contains("\"error\": {\"code\":4002"));
	}
}
