/*
 * Holds one scan. The text, raw bytes and format are fixed at construction, while the timestamp
 * and the metadata map can be replaced later.
 */
package model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;

import java.util.EnumMap;
import java.util.Map;

/**
 * A scan result: its text, raw bytes, format, time and metadata.
 */
public class HistoryItem {
    private final String text;
    /**
     * The caller's array is kept as given, and getRawBytes returns that same array.
     */
    private final byte[] rawBytes;
    private final BarcodeFormat format;
    private long timestamp;
    /**
     * Null until it is set by the constructor that takes metadata or by setMetadata.
     */
    private Map<ResultMetadataType, Object> metadata;

    public HistoryItem(String text, byte[] rawBytes, BarcodeFormat format) {
        this(text, rawBytes, format, System.currentTimeMillis());
    }

    public HistoryItem(String text, byte[] rawBytes, BarcodeFormat format, long timestamp) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.format = format;
        this.timestamp = timestamp;
    }

    public HistoryItem(String text, byte[] rawBytes, BarcodeFormat format, Map<ResultMetadataType, Object> metadata) {
        // The timestamp is taken as the current time.
        this(text, rawBytes, format);
        setMetadata(metadata);
    }

    public String getText() {
        return text;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public BarcodeFormat getFormat() {
        return format;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<ResultMetadataType, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<ResultMetadataType, Object> metadata) {
        // Stores its own EnumMap copy, so later changes to the caller's map don't reach the item;
        // null stays null.
        this.metadata = metadata == null ? null : new EnumMap<>(metadata);
    }
}
