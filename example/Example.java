/*
 * Runs the library once from the command line: it loads server settings from the home folder given
 * as the first argument and prints values derived from them. It then prints the unknown-item text
 * before and after switching this thread to English, and prints the error that removeUI raises for
 * a bare /UI path.
 */
import com.callavel.common.MessageUtils;
import com.callavel.common.ServerConfig;
import com.callavel.common.SystemUtils;

/**
 * A caller's part: reads the home folder given as the argument and prints what the library gives.
 */
public class Example {
	public static void main(String[] args) {
		// A first argument is required; without one, this line throws before anything is printed.
		ServerConfig.init(args[0]);
		System.out.println("business server: " + ServerConfig.getBusinessServer());
		System.out.println("external business server: " + ServerConfig.getExternalServer(ServerConfig.BUSINESS_SERVER));
		System.out.println("external mqtt server: " + ServerConfig.getExternalServer(ServerConfig.MQTT_SERVER));
		System.out.println("version: " + ServerConfig.getVersion());
		System.out.println("default user: " + ServerConfig.getUsername());

		System.out.println("unknown: " + MessageUtils.getUnknow());
		MessageUtils.setLanguage("en");
		System.out.println("unknown (en): " + MessageUtils.getUnknow());
		try {
			SystemUtils.removeUI("/UI");
		} catch (RuntimeException e) {
			System.out.println("removeUI(\"/UI\"): " + e.getMessage());
		}
	}
}
