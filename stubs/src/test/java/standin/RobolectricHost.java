package standin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.push.MQTTService;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

/**
 * Stand-in for the phone around the app: Robolectric creates this ApplicationManager (see
 * robolectric.properties). Before the app starts it puts the phone on Wi-Fi, points the SDK's
 * settings at this machine and starts the cloud and the MQTT broker; the services the app starts run here as Android would run
 * them, since Robolectric only records startService. Robolectric makes a new application for each
 * test but keeps the JVM's statics, so the app's per-process product cache is emptied as a new
 * process would have it.
 */
public class RobolectricHost extends ApplicationManager {

    private static Service mqttService;

    @Override
    public void onCreate() {
        Shadows.shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DtCloudManager.setServiceIp("127.0.0.1");
        DtCloudManager.setLanBroadcastAddress("127.255.255.255");
        try {
            Field products = ProductInfoBusiness.class.getDeclaredField("mInstance");
            products.setAccessible(true);
            products.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        CloudStandIn.start();
        BrokerStandIn.start();
        super.onCreate();
    }

    @Override
    public ComponentName startService(Intent service) {
        if (service.getComponent() == null || !MQTTService.class.getName().equals(service.getComponent().getClassName())) {
            return super.startService(service);
        }
        synchronized (RobolectricHost.class) {
            // Kept across tests, unlike Android, which creates services anew per process.
            if (mqttService == null) {
                mqttService = Robolectric.buildService(MQTTService.class).create().get();
            }
        }
        // Android passes a fresh startId per start; here it is always 0.
        mqttService.onStartCommand(service, 0, 0);
        return service.getComponent();
    }
}
