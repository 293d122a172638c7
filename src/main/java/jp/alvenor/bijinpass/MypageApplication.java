package jp.alvenor.bijinpass;

import android.app.Application;

import com.galrevia.ApiClient;
import com.galrevia.GalreViaConfig;
import com.crittercism.app.Crittercism;
import com.deploygate.sdk.DeployGate;

public class MypageApplication extends Application {
  public static Application app;

  @Override
  public void onCreate() {
    super.onCreate();
    DeployGate.install(this);
    // Runs before any activity or service starts, so GalreVia is configured before first use.
    GalreViaConfig.init("YOUR_APP_ID", "YOUR_API_KEY", "YOUR_SENDER_ID");
    ApiClient.setBaseUrl(getString(R.string.galrevia_base_url));
    Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
    app = this;
  }
}
