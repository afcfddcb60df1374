/*
 * Converts an ML Kit calendar date-time into the SDK's CalendarDateTime. A null input still yields
 * an object, with all number and flag fields null and an empty raw value.
 */
package DorroVia.mlkit;

import com.google.mlkit.vision.barcode.common.Barcode;

import de.dalrerex.sdk.barcode.data.entities.CalendarDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MlKitCalendarMapper {
    @NotNull
    public static final CalendarDateTime convert(@Nullable Barcode.CalendarDateTime from) {
        // Each field checks from for null on its own; a non-null input boxes every int into an
        // Integer, so only a null input gives null numbers.
        Integer day = from != null ? from.getDay() : null;
        Integer hours = from != null ? from.getHours() : null;
        Integer minutes = from != null ? from.getMinutes() : null;
        Integer month = from != null ? from.getMonth() : null;
        Integer seconds = from != null ? from.getSeconds() : null;
        Integer year = from != null ? from.getYear() : null;
        Boolean isUtc = from != null ? from.isUtc() : null;
        String rawValue = from != null ? from.getRawValue() : null;
        // Arguments run day, hours, minutes, month, seconds, year, matching the constructor rather
        // than calendar order. A null raw value becomes "", so the raw value passed on is never
        // null.
        return new CalendarDateTime(day, hours, minutes, month, seconds, year, isUtc, rawValue != null ? rawValue : "");
    }
}
