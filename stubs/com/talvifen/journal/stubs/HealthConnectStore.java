/*
 * Stand-in for the device's Health Connect data store, for the Robolectric host: this machine has
 * no Health Connect. An in-memory record store behind ShadowHealthConnectManager; install() makes
 * getSystemService(HealthConnectManager.class) return a manager, and put() lets the host add
 * records written by another app (a watch, a scale).
 */
package com.talvifen.journal.stubs;

import android.content.Context;
import android.health.connect.RecordIdFilter;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class HealthConnectStore {
    private static final List<Record> records = new ArrayList<>();

    private HealthConnectStore() {}

    /** Publishes the healthconnect service and empties the store. */
    public static synchronized void install() {
        records.clear();
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class,
                new IHealthConnectService.Default());
    }

    /**
     * Stores a record as written by packageName: it gets a new id, or replaces the stored record
     * of that type and package with the same client record id and keeps that one's id.
     */
    public static synchronized Record put(Record record, String packageName) {
        Metadata metadata = record.getMetadata();
        setDataOrigin(metadata, packageName);
        String id = UUID.randomUUID().toString();
        String clientId = metadata.getClientRecordId();
        for (int i = 0; clientId != null && i < records.size(); i++) {
            Record stored = records.get(i);
            if (stored.getClass() == record.getClass() && clientId.equals(stored.getMetadata().getClientRecordId())
                    && packageName.equals(stored.getMetadata().getDataOrigin().getPackageName())) {
                id = stored.getMetadata().getId();
                records.remove(i);
                break;
            }
        }
        metadata.setId(id);
        records.add(record);
        return record;
    }

    /** One page of the records of a type whose time (start time for intervals) lies in the filter. */
    public static synchronized Page read(Class<?> type, TimeInstantRangeFilter filter, boolean ascending,
            int pageSize, int offset) {
        List<Record> matching = new ArrayList<>();
        for (Record record : records) {
            if (record.getClass() != type) continue;
            Instant time = timeOf(record);
            if (filter != null && filter.getStartTime() != null && time.isBefore(filter.getStartTime())) continue;
            if (filter != null && filter.getEndTime() != null && !time.isBefore(filter.getEndTime())) continue;
            matching.add(record);
        }
        Comparator<Record> byTime = Comparator.comparing(HealthConnectStore::timeOf);
        matching.sort(ascending ? byTime : byTime.reversed());
        int end = Math.min(matching.size(), offset + Math.max(1, pageSize));
        List<Record> page = new ArrayList<>(matching.subList(Math.min(offset, end), end));
        return new Page(page, end < matching.size() ? end : -1);
    }

    /** Deletes by id, or by client record id among packageName's records; returns how many went. */
    public static synchronized int delete(List<RecordIdFilter> filters, String packageName) {
        int before = records.size();
        for (RecordIdFilter filter : filters) {
            records.removeIf(record -> record.getClass() == filter.getRecordType()
                    && (filter.getId() != null ? filter.getId().equals(record.getMetadata().getId())
                    : filter.getClientRecordId() != null
                            && filter.getClientRecordId().equals(record.getMetadata().getClientRecordId())
                            && packageName.equals(record.getMetadata().getDataOrigin().getPackageName())));
        }
        return before - records.size();
    }

    /** The stored records of a type, oldest first. */
    public static synchronized <T extends Record> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Record record : read(type, null, true, Integer.MAX_VALUE, 0).records) out.add(type.cast(record));
        return out;
    }

    private static Instant timeOf(Record record) {
        return record instanceof InstantRecord ? ((InstantRecord) record).getTime() : ((IntervalRecord) record).getStartTime();
    }

    private static void setDataOrigin(Metadata metadata, String packageName) {
        try {
            Field origin = Metadata.class.getDeclaredField("mDataOrigin");
            origin.setAccessible(true);
            origin.set(metadata, new DataOrigin.Builder().setPackageName(packageName).build());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A page of records and the offset of the next page, or -1 after the last. */
    public static final class Page {
        public final List<Record> records;
        public final int next;

        Page(List<Record> records, int next) {
            this.records = records;
            this.next = next;
        }
    }
}
