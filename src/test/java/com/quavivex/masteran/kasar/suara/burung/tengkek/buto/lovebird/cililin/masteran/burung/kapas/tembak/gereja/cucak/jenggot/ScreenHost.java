/*
 * Stands in for the device side of a Robolectric run, so screen tests can drive the app end to
 * end. The constructor sets global shadow state and registers binders for the two bound services.
 * Those services are created once and kept in a map that later lookups share. Tests call launch to
 * start a screen, then drain after each user action: drain takes each started-service intent from
 * the shadow application, parcels it as the binder would, skips records that are really binds, and
 * runs it on a cached, a freshly built or an intent-handling service. row and pickFromContextMenu
 * lay out the playlist list and push context-menu picks through drain.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part for a screen under Robolectric, as a device would: resolves the launcher
 * activity, hands bound services their binders, runs the services that the app starts and supplies
 * the media info that the device's decoder would.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, filled by bindable and service. drain sends starts for these
     * classes to the same objects, so a test asserting on service(AudioService.class) sees the
     * instance the screen is bound to.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** Robolectric records a bind as a start too; these records are no starts. */
    private final List<Intent> bindIntents = new ArrayList<>();

    ScreenHost() {
        // Every data source reports a duration of 60000 ms with no preparation delay; the screen
        // tests read this back as a total time of "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs inline on the calling thread, so its results are in place once the
        // triggering call or drain returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These intents must equal the screens' bind intents under Intent.filterEquals. Otherwise
        // the bind gets no binder, and drain would not recognise its start record as a bind.
        bindable(new Intent(app, AudioCacheService.class));
        bindable(new Intent(app.getPackageName() + ".audio.action.START", null, app, AudioService.class));
    }

    /** The screens bind these with the given intents. */
    @SuppressWarnings("unchecked")
    private void bindable(Intent intent) {
        bindIntents.add(intent);
        try {
            // The binder comes from the cached instance that service() returns, so binds, later
            // starts and test assertions all reach one object.
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        } catch (ClassNotFoundException e) {
            // A bind target class that is not on the classpath fails the test at once, rather than
            // leaving the bind unanswered.
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        Service service = running.get(type);
        if (service == null) {
            // Built lazily and created but not started: onCreate has run, onStartCommand has not.
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (S) service;
    }

    /** Starts the launcher activity of the given screen class, as the launcher does. */
    <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Only activities resolved for MAIN with the LAUNCHER category in the app's own package
        // can match, and the match is on the exact class name.
        for (ResolveInfo info : launchers) {
            if (info.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
                // setup() takes the activity through create, start, resume and visible; drain then
                // runs whatever services the screen started while coming up.
                ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
                drain();
                return controller;
            }
        }
        throw new IllegalArgumentException(screen.getName() + " is no launcher activity");
    }

    /** On a device a started intent crosses the binder: it reaches the service parcelled. */
    static Intent parcelled(Intent started) {
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // The position is rewound to 0 so that createFromParcel reads from the start of what was
        // written.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader, the app's own Parcelable extras could not be resolved when
        // the service reads them.
        intent.setExtrasClassLoader(ScreenHost.class.getClassLoader());
        parcel.recycle();
        return intent;
    }

    private boolean isBindRecord(Intent intent) {
        for (Intent bind : bindIntents) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so any start that matches a registered bind intent in those fields is skipped,
            // whatever its extras.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs every service intent the app started, and what those start in turn, then idles the main looper. */
    @SuppressWarnings("unchecked")
    void drain() {
        try {
            // At most 50 rounds, each advancing the main looper by 10 ms and handling one started
            // intent. That gives up to 500 ms of looper time, and a chain longer than 50 starts
            // returns with intents still queued.
            for (int round = 0; round < 50; round++) {
                // Idling before each pull lets main-thread work posted by the previous delivery
                // run, and that work may start further services.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
                Intent started = shadowOf(app).getNextStartedService();
                if (started == null) {
                    return;
                }
                Intent intent = parcelled(started);
                if (isBindRecord(intent)) {
                    continue;
                }
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // A cached service gets onStartCommand with flags 0 and start id 1 on the same
                // instance, so its state carries across starts.
                if (running.containsKey(type)) {
                    running.get(type).onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Service service = Robolectric.buildService(type, intent).create().get();
                    java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    // Any other service is built fresh for each start and never cached, so two
                    // starts reach two instances.
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The view of a playlist row, laid out as on a phone screen. */
    View row(Activity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView bind its visible
        // view holders. A position that does not fit on that screen has no holder, and the lookup
        // below returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu entry of the given group. */
    void pickFromContextMenu(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's context-menu listener fills the builder as on a long-press. The first item
        // whose group id matches is handed to the activity, and drain runs whatever it starts.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                drain();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }
}
