package cn.jpush.android.service;

import android.content.Context;
import android.location.Location;

import cn.jpush.android.location.LocationScanner;
import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's location scan: the fix, with the report switches the server set, goes to the
 * push server over the service's connection.
 */
final class ServiceLocationScanner extends LocationScanner {
    /** RepPush type of a location report. */
    static final byte LOCATION_REPORT = 10;
    private final PushService service;
    private final String mode;
    private final boolean vibrate;
    private final boolean silent;

    ServiceLocationScanner(PushService service, Context context, String mode, boolean vibrate, boolean silent) {
        super(context);
        this.service = service;
        this.mode = mode;
        this.vibrate = vibrate;
        this.silent = silent;
    }

    @Override
    protected void onResult(Location location) {
        try {
            JSONObject report = new JSONObject();
            report.put("lat", location.getLatitude());
            report.put("lng", location.getLongitude());
            report.put("accuracy", location.getAccuracy());
            report.put("provider", location.getProvider());
            report.put("time", location.getTime() / 1000);
            report.put("mode", mode);
            report.put("vibrate", vibrate);
            report.put("silent", silent);
            if (service.connectionHandle == 0
                    || PushProtocol.RepPush(service.connectionHandle, PushService.sessionId, LOCATION_REPORT, report.toString()) < 0) {
                Logger.warn();
            }
        } catch (JSONException e) {
            Logger.error();
        }
    }
}
