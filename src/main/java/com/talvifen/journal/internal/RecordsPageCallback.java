/*
 * Handles one page of a paged Health Connect read. It passes a non-empty record list to the sink,
 * then either asks the helper for the next page with the new token and the page index plus one, or
 * runs the completion callback. Each callback ends in exactly one of those two actions.
 */
package com.talvifen.journal.internal;

import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.os.OutcomeReceiver;

import com.talvifen.journal.MainActivity.HealthConnectApi34Helper;

import java.util.List;
import java.util.concurrent.Executor;

public final class RecordsPageCallback implements OutcomeReceiver {
    public final HealthConnectManager healthManager;

    public final Class recordType;

    public final TimeInstantRangeFilter filter;

    public final int pageIndex;
    public final int maxPages;
    public final int pageSize;
    public final long pageToken;

    public final Executor executor;

    public final SleepRecordSink consumer;

    public final Runnable onDone;

    public RecordsPageCallback(HealthConnectManager healthManager, Class recordType, TimeInstantRangeFilter filter, int pageIndex, int maxPages, int pageSize, long pageToken, Executor executor, SleepRecordSink consumer, Runnable onDone) {
        this.healthManager = healthManager;
        this.recordType = recordType;
        this.filter = filter;
        this.pageIndex = pageIndex;
        this.maxPages = maxPages;
        this.pageSize = pageSize;
        this.pageToken = pageToken;
        this.executor = executor;
        this.consumer = consumer;
        this.onDone = onDone;
    }

    @Override
    public void onResult(Object out) {
        ReadRecordsResponse<?> response = (ReadRecordsResponse<?>) out;
        boolean hasRecords = false;
        long nextToken = -1;
        try {
            List<?> records = response != null ? response.getRecords() : null;
            hasRecords = records != null && !records.isEmpty();
            if (hasRecords) {
                consumer.consume(records);
            }
            // An exception before this line leaves nextToken at -1, so a failure in the sink or
            // the response ends paging.
            nextToken = response != null ? response.getNextPageToken() : -1;
        } catch (Throwable ignored) { }

        // Continue with the next page while records keep coming and the page limit is not reached.
        if (hasRecords && nextToken != -1 && nextToken != pageToken && pageIndex + 1 < maxPages) {
            HealthConnectApi34Helper.readRecordsPageRecursive(healthManager, recordType, filter, pageSize, maxPages, pageIndex + 1, nextToken, executor, consumer, onDone);
            return;
        }
        onDone.run();
    }

    @Override
    public void onError(Throwable error) {
        // A read error ends the chain the same way, keeping whatever earlier pages already gave
        // the sink.
        onDone.run();
    }
}
