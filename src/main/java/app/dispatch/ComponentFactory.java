/*
 * Builds a WorkScheduler from nine providers, one per constructor argument. get pulls a value from
 * each provider and passes them in constructor order to newInstance, which makes a new
 * WorkScheduler on every call; create is a static form of the constructor. Whether schedulers
 * share parts depends on what each provider returns.
 */
package app.dispatch;

import android.content.Context;

import provider.Provider;

import config.Config;

import di.Factory;

import java.util.concurrent.Executor;

import store.EventRepository;
import store.Settings;


import time.Clock;

public final class ComponentFactory implements Factory<WorkScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<Config> appSettingsProvider;

  private final Provider<EventRepository> eventRepositoryProvider;

  private final Provider<EventSink> sinkProvider;

  private final Provider<Executor> executorProvider;

  /**
   * This is app.provider.Provider, the task runner type that EventPump also takes, not the
   * provider.Provider that wraps each field.
   */
  private final Provider<app.provider.Provider> taskRunnerProvider;

  /**
   * The two Clock providers share a type, so only position tells them apart; cClock must stay
   * before wClock in every argument list here, or the compiler will not catch the swap.
   */
  private final Provider<Clock> cClockProvider;

  private final Provider<Clock> wClockProvider;

  private final Provider<Settings> settingsProvider;

  public ComponentFactory(
      Provider<Context> contextProvider,
      Provider<Config> appSettingsProvider,
      Provider<EventRepository> eventRepositoryProvider,
      Provider<EventSink> sinkProvider,
      Provider<Executor> executorProvider,
      Provider<app.provider.Provider> taskRunnerProvider,
      Provider<Clock> cClockProvider,
      Provider<Clock> wClockProvider,
      Provider<Settings> settingsProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
    this.sinkProvider = sinkProvider;
    this.executorProvider = executorProvider;
    this.taskRunnerProvider = taskRunnerProvider;
    this.cClockProvider = cClockProvider;
    this.wClockProvider = wClockProvider;
    this.settingsProvider = settingsProvider;
  }

  public static ComponentFactory create(
      Provider<Context> contextProvider,
      Provider<Config> appSettingsProvider,
      Provider<EventRepository> eventRepositoryProvider,
      Provider<EventSink> sinkProvider,
      Provider<Executor> executorProvider,
      Provider<app.provider.Provider> taskRunnerProvider,
      Provider<Clock> cClockProvider,
      Provider<Clock> wClockProvider,
      Provider<Settings> settingsProvider) {
    return new ComponentFactory(contextProvider, appSettingsProvider, eventRepositoryProvider, sinkProvider, executorProvider, taskRunnerProvider, cClockProvider, wClockProvider, settingsProvider);
  }

  public static WorkScheduler newInstance(Context context, Config appSettings, EventRepository eventRepository, EventSink sink, Executor executor, app.provider.Provider taskRunner, Clock cClock, Clock wClock, Settings settings) {
    return new WorkScheduler(context, appSettings, eventRepository, sink, executor, taskRunner, cClock, wClock, settings);
  }

  @Override
  public WorkScheduler get() {
    // Each call asks every provider once, in argument order, so a provider that creates new
    // objects gives each scheduler its own.
    return newInstance(contextProvider.get(), appSettingsProvider.get(), eventRepositoryProvider.get(), sinkProvider.get(), executorProvider.get(), taskRunnerProvider.get(), cClockProvider.get(), wClockProvider.get(), settingsProvider.get());
  }
}
