/*
 * A started service that, when sent START, sets a repeating two-minute AlarmManager alarm that
 * sends it KEEP_ALIVE intents. Each keep-alive posts a deals_count request built from the
 * subscriptions stored in SubscribeDB. On a successful reply it writes the new discount and
 * subscription counts to shared preferences and saves any returned subscription list. It then
 * broadcasts change_broadcast with type notice. Actions are handled in the deprecated onStart,
 * which the default onStartCommand calls.
 */
package com.melberex.service;

import lib.http.client.core.RequestParams;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.melberex.app.HtAppcation;
import com.melberex.db.SubscribeDB;
import com.melberex.model.SubscriptionKeyWordObject;
import com.melberex.model.res.ResDiscountPageObject;
import com.melberex.utils.SPUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;

import java.util.ArrayList;

public class CoreService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; bind requests receive no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The default implementation forwards to onStart, where all three actions are dispatched.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Calling this again re-registers the same PendingIntent, which replaces the earlier alarm
     * rather than adding a second one.
     */
    public static void startCoreService(Context context) {
        Intent intent = new Intent(context, CoreService.class);
        intent.setAction("CoreService.START");
        context.startService(intent);
    }

    /**
     * STOP is delivered through startService rather than stopService so that onStart can cancel
     * the alarm before stopSelf.
     */
    public static void stopCoreService(Context context) {
        Intent intent = new Intent(context, CoreService.class);
        intent.setAction("CoreService.STOP");
        context.startService(intent);
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent, or an action other than the three listed, is ignored.
        if (intent != null) {
            if (intent.getAction().equals("CoreService.START")) {
                scheduleKeepAlive();
            } else if (intent.getAction().equals("CoreService.STOP")) {
                cancelKeepAlive();
                this.stopSelf();
            } else if (intent.getAction().equals("CoreService.KEEP_ALIVE")) {
                fetchDealsCount();
            }
        }
    }

    public void fetchDealsCount(){
        final RequestParams params = new RequestParams();
        params.put("action","deals_count");
        ArrayList<SubscriptionKeyWordObject> subscriptionKeyWordObjects = SubscribeDB.getList();
        // Each stored subscription adds a form key built from its subscribe_id, with its deal_ids
        // as the value; subscribe_id 7 gives the key subscribe_ids[7]. With nothing stored, only
        // action and type are sent.
        if(subscriptionKeyWordObjects != null && subscriptionKeyWordObjects.size() > 0){
            for (SubscriptionKeyWordObject subscriptionKeyWordObject : subscriptionKeyWordObjects) {
                params.put(String.format("subscribe_ids[%s]", subscriptionKeyWordObject.subscribe_id),
                        subscriptionKeyWordObject.deal_ids);
            }
        }

        params.put("type","0");

        XUtilsPost.doPost(params,new IOAuthCallBack(){
            @Override
            public void getIOAuthCallBack(String response) {
                try{
                    // A null response, parse failure or bad number lands in the empty catch, so
                    // nothing after the failing step is stored or broadcast.
                    ResDiscountPageObject responseData = JSON.parseObject(response.toString(),ResDiscountPageObject.class);
                    // Success needs error_code "0" plus a data object whose count is non-null.
                    if("0".equals(responseData.error_code)){
                        if(responseData.data != null && responseData.data.count != null)
                        {
                            // An empty last_count or subscribe_count is stored as 0, and "5" is
                            // stored as 5. A non-numeric value throws here, so the discount count
                            // may already be written while the subscription count, list and
                            // broadcast are skipped.
                            SPUtils.put(HtAppcation.getInstance(),"sp_discount_count_new",("".equals(responseData.data.last_count)?0:Integer.parseInt(responseData.data.last_count)));
                            SPUtils.put(HtAppcation.getInstance(),"sp_subscribe_count_new",("".equals(responseData.data.subscribe_count)?0:Integer.parseInt(responseData.data.subscribe_count)));

                            // SubscribeDB is updated only when the server returns a non-empty
                            // list.
                            if(responseData.data.subscribe_list != null && responseData.data.subscribe_list.size() > 0){
                                SubscribeDB.save(responseData.data.subscribe_list);
                            }

                            // The counts are written before this broadcast is sent.
                            Intent intent = new Intent("change_broadcast");
                            intent.putExtra("type","notice");

                            sendBroadcast(intent);
                        }
                    }
                }
                catch (Exception e){
                }
            }

            // Failures are ignored; the next alarm sends the request again.
            @Override
            public void getFaileCallBack(String message) {
            }
        });

    }
    private void scheduleKeepAlive() {
        Intent intent = new Intent();
        intent.setClass(this, CoreService.class);
        intent.setAction("CoreService.KEEP_ALIVE");
        // cancelKeepAlive builds an intent with the same class and action, request code 0 and
        // flags 0, so getService yields a matching PendingIntent that AlarmManager.cancel can
        // remove.
        PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);

        // poll every two minutes, starting now
        long triggerAtTime = System.currentTimeMillis();
        // 1000 * 60 * 2 = 120000 ms between keep-alive intents.
        int ALARM_INTERVAL = 1000 * 60 * 2;

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so an alarm that comes due while it sleeps is delivered
        // when it next wakes.
        am.setRepeating(AlarmManager.RTC,triggerAtTime, ALARM_INTERVAL, sender);
    }

    private void cancelKeepAlive() {
        Intent intent = new Intent();
        intent.setClass(this, CoreService.class);
        intent.setAction("CoreService.KEEP_ALIVE");
        PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // This removes every alarm registered with a matching PendingIntent, ending the keep-alive
        // polling.
        am.cancel(sender);
    }
}
