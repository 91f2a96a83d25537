/*
 * Holds one provider for each of EventPump's four constructor arguments. get reads each provider
 * and builds a new EventPump on every call through newInstance, and create is a static form of the
 * constructor. newInstance is public while EventPump's constructor is package-private.
 */
package app.dispatch;

import provider.Provider;

import di.Factory;

import java.util.concurrent.Executor;

import store.EventRepository;


public final class EventPumpFactory implements Factory<EventPump> {
  private final Provider<Executor> executorProvider;

  private final Provider<EventRepository> eventRepositoryProvider;

  private final Provider<EventSink> sinkProvider;

  /**
   * The app.provider.Provider task runner, distinct from the provider.Provider wrapper type of
   * these fields.
   */
  private final Provider<app.provider.Provider> taskRunnerProvider;

  public EventPumpFactory(
      Provider<Executor> executorProvider,
      Provider<EventRepository> eventRepositoryProvider,
      Provider<EventSink> sinkProvider,
      Provider<app.provider.Provider> taskRunnerProvider) {
    this.executorProvider = executorProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
    this.sinkProvider = sinkProvider;
    this.taskRunnerProvider = taskRunnerProvider;
  }

  public static EventPumpFactory create(
      Provider<Executor> executorProvider,
      Provider<EventRepository> eventRepositoryProvider,
      Provider<EventSink> sinkProvider,
      Provider<app.provider.Provider> taskRunnerProvider) {
    return new EventPumpFactory(executorProvider, eventRepositoryProvider, sinkProvider, taskRunnerProvider);
  }

  public static EventPump newInstance(Executor executor, EventRepository eventRepository, EventSink sink, app.provider.Provider taskRunner) {
    return new EventPump(executor, eventRepository, sink, taskRunner);
  }

  @Override
  public EventPump get() {
    // Argument order must match the EventPump constructor: executor, repository, sink, task
    // runner.
    return newInstance(executorProvider.get(), eventRepositoryProvider.get(), sinkProvider.get(), taskRunnerProvider.get());
  }
}
