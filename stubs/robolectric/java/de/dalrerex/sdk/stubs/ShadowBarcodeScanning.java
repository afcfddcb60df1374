// Stands in for ML Kit's on-device barcode detector, whose native code cannot run under Robolectric:
// BarcodeScanning.getClient gives a scanner that decodes the frame's Y plane with zxing core (every QR code too)
// and reads an AAMVA driver licence's element IDs as ML Kit does.
package de.dalrerex.sdk.stubs;

import static com.google.zxing.BarcodeFormat.*;

import android.graphics.*;
import android.media.Image;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.*;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.Barcode.*;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;

@Implements(BarcodeScanning.class)
public class ShadowBarcodeScanning {
  /** zxing formats in ML Kit's order: the ML Kit format bit of F[i] is 1 << i. */
  static final List<BarcodeFormat> F = List.of(CODE_128, CODE_39, CODE_93, CODABAR, DATA_MATRIX, EAN_13, EAN_8, ITF,
      QR_CODE, UPC_A, UPC_E, PDF_417, AZTEC);
  /** zxing's parsed kinds in ML Kit's value type order, TYPE_CONTACT_INFO (1) to TYPE_CALENDAR_EVENT (11). */
  static final List<String> T = List.of("ADDRESSBOOK EMAIL_ADDRESS ISBN TEL PRODUCT SMS TEXT URI WIFI GEO CALENDAR".split(" "));

  @Implementation
  protected static BarcodeScanner getClient() {
    return getClient(new BarcodeScannerOptions.Builder().build());
  }

  @Implementation
  protected static BarcodeScanner getClient(BarcodeScannerOptions options) {
    try {
      MlKitContext.getInstance();
    } catch (IllegalStateException e) { // ML Kit's own manifest entry starts this provider in an app; here none runs
      Robolectric.setupContentProvider(MlKitInitProvider.class, "de.dalrerex.sdk.barcode.mlkitinitprovider");
    }
    int mask = options.zza(); // the format mask: 0 (all potential barcodes) and -1 ask for every format
    List<BarcodeFormat> formats = new ArrayList<>();
    for (int i = 0; i < F.size(); i++) if (mask == 0 || (mask & 1 << i) != 0) formats.add(F.get(i));
    Map<DecodeHintType, ?> hints = Map.of(DecodeHintType.POSSIBLE_FORMATS, formats, DecodeHintType.TRY_HARDER, true);
    boolean[] closed = {false};
    return ShadowProcessCameraProvider.proxy(BarcodeScanner.class, Map.of(
        "process", (Function<Object[], ?>) a -> closed[0] ? Tasks.forException(new IllegalStateException("closed"))
            : Tasks.forResult(decode((InputImage) a[0], hints)),
        "close", (Function<Object[], ?>) a -> closed[0] = true));
  }

  static List<Barcode> decode(InputImage input, Map<DecodeHintType, ?> hints) {
    Image image = input.getMediaImage();
    int w = image.getWidth(), h = image.getHeight(), r = input.getRotationDegrees();
    Image.Plane plane = image.getPlanes()[0];
    byte[] y = new byte[w * h];
    for (int i = 0; i < h; i++) plane.getBuffer().position(i * plane.getRowStride()).get(y, i * w, w);
    y = ShadowProcessCameraProvider.rotate(y, w, h, r); // upright, as ML Kit reports coordinates
    if (r % 180 != 0) { int t = w; w = h; h = t; }
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false)));
    Map<String, Result> found = new LinkedHashMap<>(); // one entry per code: format and text
    List<Result> all = new ArrayList<>();
    try {
      all.addAll(List.of(new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)));
    } catch (NotFoundException e) { // nothing in view
    }
    try { // the generic reader finds at most one of several QR codes in a region
      if (((List<?>) hints.get(DecodeHintType.POSSIBLE_FORMATS)).contains(QR_CODE)) {
        all.addAll(List.of(new QRCodeMultiReader().decodeMultiple(bitmap, hints)));
      }
    } catch (NotFoundException e) { // no QR code
    }
    for (Result res : all) found.putIfAbsent(res.getBarcodeFormat() + " " + res.getText(), res);
    List<Barcode> out = new ArrayList<>();
    for (Result res : found.values()) out.add(toMlKit(res, y, w, h));
    return out;
  }

  /** ML Kit's Barcode for a zxing result; its box is grown from the result points to the symbol's edge. */
  static Barcode toMlKit(Result res, byte[] y, int w, int h) {
    Rect b = new Rect(w - 1, h - 1, 0, 0); // inclusive pixel bounds while growing
    for (ResultPoint p : res.getResultPoints()) {
      int x = Math.max(0, Math.min(w - 1, Math.round(p.getX()))), z = Math.max(0, Math.min(h - 1, Math.round(p.getY())));
      b.set(Math.min(b.left, x), Math.min(b.top, z), Math.max(b.right, x), Math.max(b.bottom, z));
    }
    for (boolean more = true; more; ) { // grow each side while the line just outside it has ink
      more = false;
      if (b.left > 0 && ink(y, w, b.left - 1, b.top, b.left - 1, b.bottom)) more = b.left-- > 0;
      if (b.right < w - 1 && ink(y, w, b.right + 1, b.top, b.right + 1, b.bottom)) more = b.right++ > 0;
      if (b.top > 0 && ink(y, w, b.left, b.top - 1, b.right, b.top - 1)) more = b.top-- > 0;
      if (b.bottom < h - 1 && ink(y, w, b.left, b.bottom + 1, b.right, b.bottom + 1)) more = b.bottom++ > 0;
    }
    b = new Rect(b.left, b.top, b.right + 1, b.bottom + 1);
    ParsedResult p = ResultParser.parseResult(res);
    int type = T.indexOf(p.getType().name()) + 1;
    Map<String, Object> v = new HashMap<>(Map.of("getFormat", 1 << F.indexOf(res.getBarcodeFormat()),
        "getValueType", type == 0 ? Barcode.TYPE_TEXT : type, "getRawValue", res.getText(),
        "getRawBytes", res.getText().getBytes(), "getDisplayValue", p.getDisplayResult(), "getBoundingBox", b,
        "getCornerPoints", new Point[] {new Point(b.left, b.top), new Point(b.right, b.top),
            new Point(b.right, b.bottom), new Point(b.left, b.bottom)}));
    if (res.getText().startsWith("@\n\u001e\rANSI ")) {
      v.put("getValueType", Barcode.TYPE_DRIVER_LICENSE);
      v.put("getDriverLicense", license(res.getText()));
    }
    if (p instanceof URIParsedResult u) v.put("getUrl", new UrlBookmark(u.getTitle(), u.getURI()));
    if (p instanceof EmailAddressParsedResult e) v.put("getEmail", new Email(0, at(e.getTos(), 0), e.getSubject(), e.getBody()));
    if (p instanceof TelParsedResult t) v.put("getPhone", new Phone(t.getNumber(), 0));
    if (p instanceof SMSParsedResult s) v.put("getSms", new Sms(s.getBody(), at(s.getNumbers(), 0)));
    if (p instanceof GeoParsedResult g) v.put("getGeoPoint", new GeoPoint(g.getLatitude(), g.getLongitude()));
    if (p instanceof AddressBookParsedResult a) v.put("getContactInfo", contact(a));
    if (p instanceof WifiParsedResult f) {
      String e = "" + f.getNetworkEncryption();
      v.put("getWifi", new WiFi(f.getSsid(), f.getPassword(), e.equals("WEP") ? 3 : e.matches("|nopass|null") ? 1 : 2));
    }
    if (p instanceof CalendarParsedResult c) v.put("getCalendarEvent", new CalendarEvent(c.getSummary(),
        c.getDescription(), c.getLocation(), c.getOrganizer(), null, time(c.getStartTimestamp()), time(c.getEndTimestamp())));
    return new Barcode(ShadowProcessCameraProvider.proxy(BarcodeSource.class, v));
  }

  /** An AAMVA licence: the subfile type after the header, then each element's text after its ID up to the line end. */
  static DriverLicense license(String s) {
    Matcher m = Pattern.compile("ANSI \\d+([A-Z]{2})").matcher(s);
    String t = m.find() ? m.group(1) : null;
    Function<String, String> e = id -> {
      Matcher f = Pattern.compile("(?m)(?:^|" + t + ")" + id + "(.*)$").matcher(s);
      return f.find() ? f.group(1) : null;
    };
    return new DriverLicense(t, e.apply("DAC"), e.apply("DAD"), e.apply("DCS"), e.apply("DBC"), e.apply("DAG"),
        e.apply("DAI"), e.apply("DAJ"), e.apply("DAK"), e.apply("DAQ"), e.apply("DBD"), e.apply("DBA"), e.apply("DBB"),
        e.apply("DCG"));
  }

  static boolean ink(byte[] y, int w, int x0, int y0, int x1, int y1) {
    for (int j = y0; j <= y1; j++) for (int i = x0; i <= x1; i++) if ((y[j * w + i] & 255) < 128) return true;
    return false;
  }

  static ContactInfo contact(AddressBookParsedResult a) {
    List<Phone> phones = new ArrayList<>();
    List<Email> emails = new ArrayList<>();
    List<Address> addresses = new ArrayList<>();
    String[] n = a.getPhoneNumbers(), m = a.getEmails(), d = a.getAddresses(), u = a.getURLs();
    for (int i = 0; n != null && i < n.length; i++) phones.add(new Phone(n[i], kind(at(a.getPhoneTypes(), i))));
    for (int i = 0; m != null && i < m.length; i++) emails.add(new Email(kind(at(a.getEmailTypes(), i)), m[i], null, null));
    for (int i = 0; d != null && i < d.length; i++) addresses.add(new Address(kind(at(a.getAddressTypes(), i)), d[i].split("\n")));
    return new ContactInfo(new PersonName(at(a.getNames(), 0), a.getPronunciation(), null, null, null, null, null),
        a.getOrg(), a.getTitle(), phones, emails, u == null ? List.of() : List.of(u), addresses);
  }

  /** ML Kit's number for a vCard/MECARD type: 1 work, 2 home, 3 fax, 4 mobile, else 0. */
  static int kind(String t) {
    String s = ("" + t).toUpperCase(Locale.ROOT);
    return s.contains("WORK") ? 1 : s.contains("HOME") ? 2 : s.contains("FAX") ? 3 : s.contains("CELL") ? 4 : 0;
  }

  static CalendarDateTime time(long ms) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(ms);
    return ms < 0 ? null : new CalendarDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), false, null);
  }

  static String at(String[] a, int i) {
    return a != null && i < a.length ? a[i] : null;
  }
}
