package example;

import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.rtc.web.utils.Activator;
import com.ibm.rtc.web.utils.AdvancedLicense;
import com.ibm.rtc.web.utils.HTTPConnectivityConstants;
import com.ibm.rtc.web.utils.HTTPUtils;
import com.ibm.rtc.web.utils.IAdvancedLicense;
import com.ibm.rtc.web.utils.JSServiceBridge;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Does the host's part, as the IM client does when it loads this plug-in: makes the display,
 * signs the user in to the community, hands HTTPUtils the connection properties, starts the
 * licence check and opens the plug-in's browser window, then runs the event loop until that window
 * closes.
 * <p>
 * Arguments: server host, server port, user, password (defaults 127.0.0.1 8080 alice alicepw).
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		String port = args.length > 1 ? args[1] : "8080";
		String user = args.length > 2 ? args[2] : "alice";
		String password = args.length > 3 ? args[3] : "alicepw";

		Display display = new Display();
		// The start context is null here. start only records the instance, so
		// Activator.getDefault() returns it from this point on.
		new Activator().start(null);
		ServiceHub.startClient(host + ":" + port, user, password, null);

		Map properties = new HashMap();
		properties.put("sametimeAdvancedServerName", host);
		properties.put("sametimeAdvancedServerPort", port);
		properties.put("broadcastUserName", user);
		properties.put("broadcastPassword", password);
		properties.put(HTTPConnectivityConstants.AUTHENTICATION_CONTEXT, "stadvanced");
		HTTPUtils.setConnectionProperties(properties);

		AdvancedLicense.setServer(HTTPUtils.getFullAdvancedServerUrl());
		AdvancedLicense.setFailureTitle("Advanced server");
		AdvancedLicense.setFailureMsg("The advanced server " + HTTPUtils.getFullAdvancedServerUrl()
				+ " is not licensed for advanced features.");
		// The listener is registered before checkLicense runs, so it is in place whenever the
		// check reports completion.
		AdvancedLicense.register(new IAdvancedLicense() {
			public void licenseCheckComplete() {
				if (!AdvancedLicense.isLicensed()) {
					AdvancedLicense.displayFailureMessage();
				}
			}
		});
		AdvancedLicense.checkLicense();

		JSServiceBridge.LaunchShellBrowser(null, "/stadvanced/index.html", "Back end", 800, 600);

		// The window opens on the loop's first turn; the plug-in registers its first window as
		// "window1". The loop ends once that window is closed.
		Shell window = null;
		while (window == null || !window.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
			if (window == null) {
				window = JSServiceBridge.getXULRunnerWindow("window1");
			}
		}
		// This also drops the RTC stack; the connection properties stay set.
		HTTPUtils.stopRtcDispatchers();
		display.dispose();
	}
}
