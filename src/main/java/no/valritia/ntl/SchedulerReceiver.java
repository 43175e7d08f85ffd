/*
 * Relays a broadcast to SchedulerService by copying the long extra_id (0 if absent) and the
 * boolean extra_not_from_alarm (false if absent) onto a new service intent and starting the
 * service with it.
 */
package no.valritia.ntl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.valritia.ntl.helpers.IHelper;

public class SchedulerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final long id = intent.getLongExtra("extra_id", 0);
        final boolean notFromAlarm = intent.getBooleanExtra("extra_not_from_alarm", false);

        IHelper.log("alarm received " + id + " not_from_alarm = " + notFromAlarm);
        final Intent service = new Intent(context, SchedulerService.class);
        service.putExtra("extra_id", id);
        service.putExtra("extra_not_from_alarm", notFromAlarm);
        context.startService(service);
    }
}
