/*
 * Provides a log tag built by WorkLogger.tagWithPrefix and two helpers that complete a
 * SettableFuture with ListenableWorker.Result.a() or .b(), each returning the Boolean that set
 * gives back.
 */
package constraint.tracking

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import logging.WorkLogger

val TAG: String = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr")

internal fun SettableFuture<ListenableWorker.Result>.setFailed(): Boolean =
    set(ListenableWorker.Result.a())

internal fun SettableFuture<ListenableWorker.Result>.setRetry(): Boolean =
    set(ListenableWorker.Result.b())
