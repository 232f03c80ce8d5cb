/*
 * Forwards impact status broadcasts to the ImpactService it was built with. A "fall" status
 * schedules the impact alarm, and any other status removes that schedule.
 */
package syvinix.lbs.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import syvinix.lbs.impact.service.ImpactService;

public class ImpactReceiver extends WakefulBroadcastReceiver {
    ImpactService _service;

    /**
     * Takes a service instance and has no no-argument constructor, so it can only be registered in
     * code, not declared in the manifest.
     */
    public ImpactReceiver(ImpactService service) {
        _service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String impactStatus = intent.getStringExtra(ImpactService.IMPACT_STATUS);
        if (impactStatus.equals("fall")) {
            _service.scheduleImpactAlarm();
        } else {
            _service.removeImpactAlarmSchedule();
        }
    }
}
