/*
 * Keeps a persistent queue of deferred calls, one JSON file per call under the app's files
 * directory. queueAction stores a class name, a static method name and an argument through
 * UgiJson; attemptQueuedActions reads each file, finds the method by reflection and invokes it
 * with a callback. A file is deleted on success or when it can't be run, and kept after a false
 * result for a later attempt.
 */
package com.nordalio.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

//
// NOTE: Methods must be static and have this signature:
//     methodName(Object object, QueuedActionCompletion completion)
//
// NOTE: Queued actions are not attempted automatically.  The client app must call
// attemptQueuedActions() itself, for example when the app wakes up or when the user
// asks for it.
//
public class UgiQueuedActions {


    /**
     * Each call to exec counts one finished action, so a queued method should call it exactly
     * once.
     */
    public interface QueuedActionCompletion {
        public void exec(boolean success);
    }

    public interface QueuedActionsCompletion {
        public void exec(int tryCount, int successCount);
    }


    private static final String QUEUED_ACTIONS_FOLDER = "QueuedActions";
    private static final String TAG = "UgiQueuedActions";

    private static UgiQueuedActions singleton;
    /**
     * Created on the first call; later calls return the same instance.
     */
    public static UgiQueuedActions getSingleton() {
        if (singleton == null) {
            singleton = new UgiQueuedActions();
        }
        return singleton;
    }


    /**
     * Set while a run waits on callbacks; meanwhile attemptQueuedActions returns without calling
     * its completion.
     */
    private boolean inAttemptQueuedActions;
    private int numPending;
    private int numSuccessful;

    private File getDir(Context context) {
        File actions = new File(context.getFilesDir(), QUEUED_ACTIONS_FOLDER);
        if (! actions.exists()) {
            actions.mkdir();
        }
        return actions;
    }
    public void queueAction(Context context, Class clazz, String staticMethod, Object object) {
        // The file name is the current time in milliseconds plus a unique part, so two actions
        // queued in the same millisecond get a file each.
        final String fname = Long.toString(System.currentTimeMillis()) + "-" + UUID.randomUUID();
        UgiQueuedAction ugiQueuedAction = new UgiQueuedAction();
        // Stored by name and found again with Class.forName, so the class must still exist under
        // this name.
        ugiQueuedAction.className = clazz.getName();
        ugiQueuedAction.staticMethod = staticMethod;
        // When read back, Gson turns a field declared Object into its generic form (maps, lists,
        // strings, numbers), not the original class.
        ugiQueuedAction.object = object;
        UgiJson.writeToFile(new File(getDir(context), fname), ugiQueuedAction);
    }
    private File[] getFiles(Context context) {
        File[] files = getDir(context).listFiles();
        // listFiles gives null when the folder can't be listed; an empty array keeps callers free
        // of null.
        if (files == null) {
            files = new File[0];
        }
        return files;
    }
    public void attemptQueuedActions(Context context, final QueuedActionsCompletion completion) {
        if (inAttemptQueuedActions) {
            // not reentrant
        } else {
            final File[] files = getFiles(context);
            if (files.length > 0) {
                inAttemptQueuedActions = true;
                numSuccessful = 0;
                // Set before any invoke, because a method may call its completion synchronously
                // inside invoke.
                numPending = files.length;
                for (final File file : files) {
                    // An unreadable file (empty, or broken JSON) reads as null, which makes a line in
                    // the try throw, which lands in the catch and deletes the file.
                    UgiQueuedAction ugiQueuedAction = null;
                    try {
                        ugiQueuedAction = UgiJson.readFromFile(file, UgiQueuedAction.class);
                        Class cls = Class.forName(ugiQueuedAction.className);
                        Class[] argTypes = {Object.class, QueuedActionCompletion.class};
                        Method method = cls.getMethod(ugiQueuedAction.staticMethod, argTypes);
                        Object[] args = {ugiQueuedAction.object,
                            new QueuedActionCompletion() {
                                @Override
                                public void exec(boolean success) {
                                    if (success) {
                                        // Example with three files: one throws (deleted, pending
                                        // 2), one reports true (deleted, successes 1, pending 1),
                                        // one reports false (kept, pending 0), so the completion
                                        // gets (3, 1).
                                        file.delete();
                                        numSuccessful += 1;
                                    }
                                    numPending -= 1;
                                    if (numPending == 0) {
                                        inAttemptQueuedActions = false;
                                        if (completion != null) {
                                            completion.exec(files.length, numSuccessful);
                                        }
                                    }
                                }
                            }
                        };
                        // A null receiver works only for static methods; anything else throws into
                        // the catch.
                        method.invoke(null, args);
                    } catch (Exception ex) {
                        Log.e(TAG, "Can't execute action: " + (ugiQueuedAction == null ? file : ugiQueuedAction.className + "." + ugiQueuedAction.staticMethod), ex);
                        // Read, lookup or invoke failures delete the file, so it is not retried.
                        file.delete();
                        numPending -= 1;
                        if (numPending == 0) {
                            inAttemptQueuedActions = false;
                            if (completion != null) {
                                completion.exec(files.length, numSuccessful);
                            }
                        }
                    }
                }
            } else {
                // With no files, the completion runs at once with zeros.
                if (completion != null) {
                    completion.exec(0, 0);
                }
            }
        }
    }
    public void removeQueuedActions(Context context) {
        for (File file : getFiles(context)) {
            file.delete();
        }
    }
    public int getQueuedCount(Context context) {
        return getFiles(context).length;
    }

    private static class UgiQueuedAction {
        public String className;
        public String staticMethod;
        public Object object;
    }
}
