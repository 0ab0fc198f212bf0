/*
 * Stand-in for the JPush push SDK: the service the SDK asks the app to subclass. It does nothing
 * here, since no push connection is kept.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
