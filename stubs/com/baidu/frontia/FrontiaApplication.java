// Stand-in for Baidu's push SDK (Frontia), which no registry serves: only the members this app
// calls. The app only extends this class, so it adds nothing to Application.
package com.baidu.frontia;

import android.app.Application;

/**
 * Base class of the app's Application.
 */
public class FrontiaApplication extends Application {
}
