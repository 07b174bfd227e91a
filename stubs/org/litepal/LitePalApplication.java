// Stand-in for LitePal's LitePalApplication (ORM library, served by no registry here): keeps the
// application context that LitePal's database is opened with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
