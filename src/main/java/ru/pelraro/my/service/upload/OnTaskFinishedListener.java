/*
 * Callback given to a task at construction, which receives that task when it reports completion.
 */
package ru.pelraro.my.service.upload;

interface OnTaskFinishedListener {
    void onTaskFinished(Task<?> task);
}
