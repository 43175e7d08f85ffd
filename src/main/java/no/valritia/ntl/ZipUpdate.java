/*
 * Builds a version-check URL by appending version.htm to the base URL with exactly one slash
 * between them, then runs CheckAsyncTask on that URL.
 */
package no.valritia.ntl;

import android.content.Context;
import android.text.TextUtils;

public class ZipUpdate { 
      
    public static void checkNewVersion(String mainUrl, Context context){
    	String urlForCheck = getUrlForCheckingVersion(mainUrl);		
    	if (!TextUtils.isEmpty(urlForCheck))
    		new CheckAsyncTask(context).execute(urlForCheck);
	}
	    
	private static String getUrlForCheckingVersion (String mainURL) { 
		String checkUrl;
		if (mainURL.endsWith("/")){
			checkUrl = mainURL + "version.htm";
		}
		else {
			checkUrl = mainURL + "/" + "version.htm";
		}
		return checkUrl;
	} 
}
