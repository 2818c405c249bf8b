/*
 * Works out a scan's metadata map. For EAN-13, EAN-8, UPC-A and UPC-E codes of 8 to 13 digits it
 * reads a three-digit prefix, finds the first range in PREFIXES that holds it and stores that
 * entry's country text as POSSIBLE_COUNTRY. parse always replaces the item's metadata, with an
 * empty map when no country is found.
 */
package metadata;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;

import java.util.EnumMap;
import java.util.Map;

import model.HistoryItem;

/**
 * Fills a scan's metadata: the possible country of an EAN/UPC code, from its GS1 prefix. Other
 * scans get empty metadata.
 */
public class MetadataParser {
    // GS1 prefix ranges (first three digits of the EAN-13) and their country codes
    private static final String PREFIXES = "0-19 US/CA,30-39 US,60-139 US/CA,300-379 FR,380 BG,"
            + "383 SI,385 HR,387 BA,400-440 DE,450-459 JP,460-469 RU,471 TW,474 EE,475 LV,477 LT,"
            + "481 BY,482 UA,489 HK,490-499 JP,500-509 GB,520-521 GR,529 CY,539 IE,540-549 BE/LU,"
            + "560 PT,569 IS,570-579 DK,590 PL,594 RO,599 HU,600-601 ZA,611 MA,619 TN,622 EG,"
            + "628 SA,629 AE,640-649 FI,690-699 CN,700-709 NO,729 IL,730-739 SE,750 MX,754-755 CA,"
            + "760-769 CH,770 CO,779 AR,780 CL,789-790 BR,800-839 IT,840-849 ES,858 SK,859 CZ,"
            + "860 RS,868-869 TR,870-879 NL,880 KR,885 TH,888 SG,890 IN,893 VN,899 ID,900-919 AT,"
            + "930-939 AU,940-949 NZ,955 MY";

    public void parse(HistoryItem item) {
        Map<ResultMetadataType, Object> metadata = new EnumMap<>(ResultMetadataType.class);
        String country = country(item.getFormat(), item.getText());
        if (country != null) metadata.put(ResultMetadataType.POSSIBLE_COUNTRY, country);
        item.setMetadata(metadata);
    }

    private static String country(BarcodeFormat format, String text) {
        // Non-numeric text, or a length outside 8 to 13 digits, gets no country.
        if (text == null || !text.matches("\\d{8,13}")) return null;
        int prefix;
        if (format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8) {
            prefix = Integer.parseInt(text.substring(0, 3));
        } else if (format == BarcodeFormat.UPC_A) {
            // With the implied leading 0, the first two digits give the three-digit prefix:
            // "012345678905" gives 1, which falls in the 0-19 range.
            prefix = Integer.parseInt(text.substring(0, 2)); // a UPC-A is an EAN-13 with a leading 0
        } else if (format == BarcodeFormat.UPC_E) {
            // Prefix 0 always lands in the first range.
            prefix = 0;
        } else {
            return null;
        }
        for (String entry : PREFIXES.split(",")) {
            // Each entry is "low-high country" or "value country"; a single value splits to one
            // element, so low and high are equal. For example, prefix 400 from "4006381333931"
            // matches "400-440 DE" and returns "DE".
            String[] range = entry.substring(0, entry.indexOf(' ')).split("-");
            int low = Integer.parseInt(range[0]);
            int high = Integer.parseInt(range[range.length - 1]);
            if (prefix >= low && prefix <= high) return entry.substring(entry.indexOf(' ') + 1);
        }
        return null;
    }
}
