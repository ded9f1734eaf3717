/*
 * Collects Task2 instances with payloads and runs the enabled ones in ascending priority through
 * an RxJava chain. Sorting happens on the computation scheduler and each execute call runs on the
 * Android main thread. addTask keys payloads by task; tasks added while a run is active wait in
 * pendingTasks and join the list at the next start. prepareTasks appends a DefaultTask with
 * Integer.MAX_VALUE priority, so it sorts last. The running flag is cleared on completion, on
 * error, or by stop.
 */
package com.bravonex.app.rating.task;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskDispatcher {
    private ArrayList<Task2> tasks = new ArrayList<>();
    private CopyOnWriteArrayList<Task2> pendingTasks = new CopyOnWriteArrayList<>();
    private AtomicBoolean running = new AtomicBoolean(false);
    private ConcurrentHashMap<Task2, Object> taskPayloads = new ConcurrentHashMap<>();
    private final Object lock = new Object();
    private volatile Disposable disposable;
    private final Task2 defaultTask = new DefaultTask("service default", Integer.MAX_VALUE, true);

    public void addTask(Task2 task, Object payload) {
        synchronized (lock) {
            // A null task is ignored. A null payload becomes a fresh Object, because
            // ConcurrentHashMap rejects null values.
            if(task == null) return;
            payload = payload == null ? new Object() : payload;
            // A task already in the map only has its payload replaced, so it is never queued
            // twice.
            if (taskPayloads.containsKey(task)) {
                taskPayloads.put(task, payload); // if same task has new payload, update payload
            } else {
                taskPayloads.put(task, payload);
                // While a run is active, the new task goes to pendingTasks so the list being
                // iterated is not changed.
                if (running.get()) {
                    pendingTasks.add(task);
                } else {
                    tasks.add(task);
                }
            }
        }
    }

    public void start() {
        if (running.get()) return;
        synchronized (lock) {
            // running is set inside the lock, so any later addTask sends its task to pendingTasks.
            running.set(true);
            tasks.addAll(pendingTasks);
            pendingTasks.clear();
        }
        disposable = Single.create(new SingleOnSubscribe<ArrayList<Task2>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<Task2>> emitter) throws Exception {
                prepareTasks(emitter);
            }
        })
                .toObservable()
                .flatMap(new Function<ArrayList<Task2>, Observable<Task2>>() {
                    @Override
                    public Observable<Task2> apply(ArrayList<Task2> list) throws Exception {
                        return Observable.fromIterable(list);
                    }
                })
                .filter(new Predicate<Task2>() {
                    @Override
                    public boolean test(Task2 task) throws Exception {
                        // Disabled tasks are dropped here and never executed, but they stay in the
                        // list.
                        return task.isEnabled() ? true : false;
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                runTask((Task2) o);
                            }

                            public void runTask(Task2 task) throws Exception {
                                // Looks up the payload given to addTask, or the newest one if the
                                // task was added again.
                                Object payload = taskPayloads.containsKey(task) ? taskPayloads.get(task) : null;
                                try {
                                    task.execute(payload);
                                } catch (Exception e) {
                                    ;
                                }
                                // Cleared once the whole run completes.
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                onError(throwable);
                            }
                        },
                        new Action() {
                            @Override
                            public void run() throws Exception {
                                // Completion clears running, so the next start can run again.
                                running.set(false);
                            }
                        }
                );
    }

    private void prepareTasks(SingleEmitter<ArrayList<Task2>> emitter) throws Exception {
        // An empty list ends the run with an error, which onError handles by clearing running. In
        // that case no DefaultTask is added.
        if(tasks.size()==0) {
            emitter.onError(new RuntimeException("no promotion list"));
            return;
        }
        // Sorts lowest priority first. For example, priorities 5, 1 and 3 become 1, 3, 5, and the
        // DefaultTask at Integer.MAX_VALUE follows them.
        Collections.sort(tasks, new PriorityComparator());
        // make sure default task is last one in the list;
        if (!tasks.get(tasks.size() - 1).equals(defaultTask))
            tasks.add(defaultTask);
        emitter.onSuccess(tasks);
    }

    private void onError(Throwable throwable) throws Exception {
        running.set(false);
    }

    private void disposeSubscription() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    public void stop() {
        // Disposing stops any task that has not yet been delivered, and running is cleared so
        // start works again.
        disposeSubscription();
        running.set(false);
    }

    static class PriorityComparator implements Comparator<Task2> {

        @Override
        public int compare(Task2 o1, Task2 o2) {
            // Returns 0 for equal priorities. Collections.sort is stable, so tasks with equal
            // priority keep the order they were added in.
            if (o1.getPriority() < o2.getPriority()) {
                return -1;
            } else if (o1.getPriority() > o2.getPriority()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
