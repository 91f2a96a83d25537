package app.dispatch;

import android.content.Context;

import java.util.concurrent.Executor;

import app.provider.Provider;
import config.Config;
import store.EventRepository;
import store.Settings;
import time.Clock;

/**
 * Holds what scheduled event work runs with: the stored events, the sink they go to, the
 * executor and task runner, the two clocks and the settings.
 */
public class WorkScheduler {
    private final Context context;
    private final Config appSettings;
    private final EventRepository eventRepository;
    private final EventSink sink;
    private final Executor executor;
    private final Provider taskRunner;
    private final Clock cClock;
    private final Clock wClock;
    private final Settings settings;

    /**
     * Package-private, so only app.dispatch creates it. Nothing is checked for null here; every
     * dependency is stored as given and never replaced.
     */
    WorkScheduler(Context context, Config appSettings, EventRepository eventRepository, EventSink sink, Executor executor,
            Provider taskRunner, Clock cClock, Clock wClock, Settings settings) {
        this.context = context;
        this.appSettings = appSettings;
        this.eventRepository = eventRepository;
        this.sink = sink;
        this.executor = executor;
        this.taskRunner = taskRunner;
        this.cClock = cClock;
        this.wClock = wClock;
        this.settings = settings;
    }
}
