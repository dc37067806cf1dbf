// Stand-in for the HMS push SDK's HmsMessageService (no registry here serves the SDK): the Service
// that HMS Core hands each data message to through onMessageReceived.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
