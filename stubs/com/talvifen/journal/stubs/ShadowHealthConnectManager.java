/*
 * Stand-in for the platform's Health Connect manager, for the Robolectric host: a shadow of
 * android.health.connect.HealthConnectManager whose insertRecords, readRecords and deleteRecords
 * work on HealthConnectStore and answer through the given Executor and OutcomeReceiver.
 */
package com.talvifen.journal.stubs;

import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.RecordIdFilter;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.Record;
import android.os.OutcomeReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = HealthConnectManager.class, isInAndroidSdk = false)
public class ShadowHealthConnectManager {

    private static String callerPackage() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    @Implementation
    protected void insertRecords(List<Record> records, Executor executor,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
        List<Record> stored = new ArrayList<>();
        for (Record record : records) stored.add(HealthConnectStore.put(record, callerPackage()));
        executor.execute(() -> callback.onResult(new InsertRecordsResponse(stored)));
    }

    /**
     * The page token is the next page's offset times two, plus one for ascending order, so later
     * pages keep the first page's order as the platform's tokens do.
     */
    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
        long token = filters.getPageToken();
        boolean ascending = token > 0 ? (token & 1) == 1 : filters.isAscending();
        int offset = token > 0 ? (int) (token >> 1) : 0;
        HealthConnectStore.Page page = HealthConnectStore.read(request.getRecordType(),
                (TimeInstantRangeFilter) filters.getTimeRangeFilter(), ascending, filters.getPageSize(), offset);
        List<T> records = new ArrayList<>();
        for (Record record : page.records) records.add(request.getRecordType().cast(record));
        long next = page.next < 0 ? -1 : ((long) page.next << 1) | (ascending ? 1 : 0);
        executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(records, next)));
    }

    @Implementation
    protected void deleteRecords(List<RecordIdFilter> recordIds, Executor executor,
            OutcomeReceiver<Void, HealthConnectException> callback) {
        HealthConnectStore.delete(recordIds, callerPackage());
        executor.execute(() -> callback.onResult(null));
    }
}
