package com.drarania.android;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.drarania.android.core.ProfileManager;
import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.RegisterManager;
import com.drarania.android.webapi.ServerConnection;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.VpnStatus;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, which records started and bound services but runs none:
 * each started intent is handed to its service class, MainActivity's binding gets the tunnel
 * service's LocalBinder, and the main looper is idled so Messenger replies arrive.
 */
public class Host {
	private final Application app;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Class<?>, Intent> lastServed = new HashMap<>();

	public Host(Application app) {
		this.app = app;
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, OpenVpnService.class), service(OpenVpnService.class).onBind(
						new Intent(OpenVpnService.START_SERVICE)));

		// the device's store offers its billing service
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo store = new ResolveInfo();
		store.serviceInfo = new ServiceInfo();
		store.serviceInfo.packageName = "com.android.vending";
		store.serviceInfo.name = InAppBillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, store);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(store.serviceInfo.packageName, store.serviceInfo.name), new InAppBillingService().onBind(bind));
	}

	/**
	 * Starts the web backend stand-in in its own process, once for the JVM; it stops with the JVM.
	 * A system property marks it started, since each Robolectric sandbox loads this class anew.
	 */
	public static synchronized void startBackend() throws Exception {
		if (System.getProperty("drarania.backend") != null) return;
		Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/backend/Backend.java")
				.redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		for (int i = 0; i < 200 && backend.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				System.setProperty("drarania.backend", "started");
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The backend stand-in did not start: see target/backend.log");
	}

	/** Asks the backend stand-in directly, as the app's ServerConnection does. */
	public static JSONObject backend(String pathAndQuery) {
		return ServerConnection.makeRequest("https://api.vpnservice.example" + pathAndQuery, "");
	}

	/** Singletons of the app and of the stand-ins outlive a Robolectric test: start them anew. */
	public static void resetProcess() throws Exception {
		Object registerManager = field(RegisterManager.class, "instance").get(null);
		if (registerManager != null) {
			Timer timer = (Timer) field(RegisterManager.class, "reconnectTimer").get(registerManager);
			if (timer != null) timer.cancel();
		}
		field(RegisterManager.class, "instance").set(null, null);
		field(DataManager.class, "instance").set(null, null);
		field(ProfileManager.class, "instance").set(null, null);
		field(ConnectionManager.class, "minivpnwritten").set(null, false);
		((java.util.List<?>) field(VpnStatus.class, "stateListeners").get(null)).clear();
		field(VpnStatus.class, "lastState").set(null, "NOPROCESS");
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
		}
		return (T) controller.get();
	}

	/** Hands every intent started so far to its service. */
	public void serveStartedServices() throws ClassNotFoundException {
		ShadowApplication shadow = shadowOf(app);
		int startId = 0;
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			// bindings to the tunnel service and to the store are recorded too: they are no starts
			if (intent.getComponent() == null || OpenVpnService.START_SERVICE.equals(intent.getAction())) continue;
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			lastServed.put(cls, intent);
			service(cls).onStartCommand(intent, 0, ++startId);
		}
	}

	/** The first launch's registration with the backend stand-in, up to the saved certificate. */
	public void registerDevice() throws Exception {
		Robolectric.setupActivity(com.drarania.android.activity.WelcomeActivity.class);
		if (!waitFor(() -> RegisterManager.getInstance(app).getState() == RegisterManager.RegisterState.DONE, 20000)) {
			throw new IllegalStateException("The device did not register");
		}
		DataManager.getInstance().setFirstLaunch(app, false);
	}

	public Intent lastServed(Class<? extends Service> cls) {
		return lastServed.get(cls);
	}

	/** Serves started services and idles the main looper until the condition holds. */
	public boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			serveStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	public void idle() throws Exception {
		waitFor(() -> false, 300);
	}
}
