/*
 * Reads a receipt photo with the on-device ML Kit Latin text recogniser, one job at a time, and
 * reports progress, results and failures as JSON events through the Events callback. start hands a
 * URI to a single worker thread, which waits for the native-recogniser permit, decodes and orients
 * the image, saves it as a private JPEG, then polls recognition against a timeout. Once
 * recognition finishes, the worker builds a size-limited layout tree and a mean confidence. A
 * generation counter gives each job an id, and cancel and close bump it, so a running job finds
 * itself stale at its next check and drops its output. The active flag and jobLock keep start,
 * completion and cancellation from interleaving, and the saved photo is deleted unless an event
 * for the job was handed to Events.
 */
package de.ixtavel.einkauf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineReceiptOcr {
    /**
     * Called from the caller's thread for start and cancel events and from the worker thread for
     * job events; complete invokes it while holding jobLock.
     */
    interface Events {
        void send(JSONObject event);
    }

    /**
     * Used separately for waiting on the native permit and for waiting on recognition, so those
     * two phases together can take up to twice this long.
     */
    private static final long OCR_TIMEOUT_MS = 60000;
    private static final String ENGINE = "mlkit-latin";
    /**
     * Limit for the full recognised text placed in "text" and "rawText"; longer text is cut and
     * the layout is marked truncated.
     */
    private static final int MAX_RAW_CHARACTERS = 150000;

    private final Context context;
    private final Events events;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by a successful start and cleared by completion, failure delivery, cancel, or the
     * worker's finally block; while set, start refuses a new job.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Job id source, incremented by both start and cancel. Example: start yields 1, cancel makes
     * it 2, and the worker for job 1 then fails valid(1) and sends nothing.
     */
    private final AtomicInteger generation = new AtomicInteger(0);
    private final Object jobLock = new Object();
    /**
     * One permit for the native recogniser; a job whose recognition task is still running keeps it
     * after returning, until the task's completion listener calls release.
     */
    private final Semaphore nativeSlot = new Semaphore(1);
    /**
     * Volatile because the worker thread reads it in valid without holding jobLock.
     */
    private volatile boolean closed;

    OfflineReceiptOcr(Context context, Events events) {
        this.context = context.getApplicationContext();
        this.events = events;
    }

    boolean isActive() {
        return active.get();
    }

    /**
     * Same staleness test as valid but without the interrupt check, so it also works from threads
     * other than the worker.
     */
    boolean isCurrentJob(int jobId) {
        return !closed && generation.get() == jobId;
    }

    /**
     * Checking active, taking a new id and queueing the task all happen under jobLock, so a
     * concurrent cancel cannot land between them. The progress event is sent before the worker
     * starts.
     */
    void start(Uri uri) {
        synchronized (jobLock) {
            if (closed) return;
            // The refusal event carries no ocrJob because no id was allocated for this attempt.
            if (!active.compareAndSet(false, true)) {
                send("error", "Es wird bereits ein Bon erkannt.");
                return;
            }
            int jobId = generation.incrementAndGet();
            send(jobId, "progress", "Bonfoto wird vorbereitet …");
            worker.execute(() -> recognise(uri, jobId));
        }
    }

    void cancel() {
        synchronized (jobLock) {
            // Incremented even when idle, which invalidates any queued or running job; the
            // cancelled event carries the new id, which is current, so send lets it through.
            int jobId = generation.incrementAndGet();
            if (active.getAndSet(false) && !closed) {
                send(jobId, "cancelled", "Erkennung abgebrochen.");
            }
        }
    }

    void close() {
        synchronized (jobLock) {
            // closed is set before calling cancel, so cancel's event is suppressed; shutdownNow
            // interrupts the worker, which valid then detects.
            closed = true;
            cancel();
            worker.shutdownNow();
        }
    }

    private boolean valid(int jobId) {
        // The worker calls this between steps; stale jobs return without sending, and their photo
        // is deleted in the finally block.
        return !closed && generation.get() == jobId && !Thread.currentThread().isInterrupted();
    }

    private void recognise(Uri uri, int jobId) {
        Bitmap bitmap = null;
        TextRecognizer recognizer = null;
        Task<Text> task = null;
        File photo = null;
        String recognisedText = "";
        boolean ownsNativeSlot = false;
        boolean photoSaved = false;
        boolean keepPhoto = false;
        try {
            long deadline = SystemClock.elapsedRealtime() + OCR_TIMEOUT_MS;
            // Only one OCR job may use the native recogniser at a time; a job whose
            // task is still running keeps the slot until that task completes.
            while (true) {
                if (!valid(jobId)) return;
                // Waiting in 200 ms slices instead of one long wait lets a cancelled or closed job
                // return within about 200 ms.
                if (nativeSlot.tryAcquire(200, TimeUnit.MILLISECONDS)) {
                    ownsNativeSlot = true;
                    break;
                }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new IllegalStateException("Die vorherige Texterkennung reagiert nicht. Bitte die App schließen und erneut öffnen.");
                }
            }
            if (!valid(jobId)) return;
            bitmap = normalisedBitmap(uri);
            if (!valid(jobId)) return;
            // Random file name with the hyphens removed; the same id is reported as photoId.
            String photoId = "p_" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
            photo = PrivatePhotoProvider.file(context, photoId);
            try (FileOutputStream stream = new FileOutputStream(photo)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 93, stream)) {
                    throw new IllegalStateException("Das Bonfoto konnte nicht gespeichert werden.");
                }
                // Forces the JPEG bytes to storage before the photo is reported or hashed.
                stream.getFD().sync();
            }
            // Set only after a full write and sync; the error handlers rely on it so that a partly
            // written file is not reported and gets deleted.
            photoSaved = true;

            if (!valid(jobId)) return;
            send(jobId, "progress", "Bon wird mit der eingebauten Offline-Texterkennung gelesen …");
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            // Rotation is 0 because normalisedBitmap has already turned the pixels upright.
            task = recognizer.process(InputImage.fromBitmap(bitmap, 0));
            Text text = null;
            long textDeadline = SystemClock.elapsedRealtime() + OCR_TIMEOUT_MS;
            while (true) {
                // A stale job leaves the loop with the task possibly still running; the return
                // below then lets finally defer cleanup to the task's completion.
                if (!valid(jobId)) break;
                try {
                    // If the task failed, await throws an ExecutionException, which reaches the
                    // generic handler where friendlyError unwraps it.
                    text = Tasks.await(task, 200, TimeUnit.MILLISECONDS);
                    break;
                } catch (TimeoutException ignored) {
                    if (SystemClock.elapsedRealtime() >= textDeadline) {
                        throw new IllegalStateException("Die Texterkennung dauert zu lange. Das Foto bleibt zur manuellen Prüfung erhalten.");
                    }
                }
            }
            if (!valid(jobId)) return;
            // Reached only when the task completed with a null result.
            if (text == null) {
                throw new IllegalStateException("Es wurde kein lesbarer Text erkannt. Das Foto bleibt erhalten.");
            }
            String rawText = text.getText() == null ? "" : text.getText();
            recognisedText = capText(rawText, MAX_RAW_CHARACTERS);
            JSONObject layout = layout(text, bitmap.getWidth(), bitmap.getHeight());
            // The layout may already be truncated by its budget; this also flags it when the
            // top-level text alone was cut.
            if (rawText.length() > recognisedText.length()) layout.put("truncated", true);
            JSONObject event = new JSONObject()
                .put("type", "ocr")
                .put("ocrJob", jobId)
                .put("photoId", photoId)
                .put("text", recognisedText)
                .put("rawText", recognisedText)
                .put("layout", layout)
                .put("engine", ENGINE)
                .put("engineVersion", "16.0.1")
                .put("imageHash", fileHash(photo));
            // Percentage from 0 to 100, left out when no word had a usable confidence.
            Double confidence = meanConfidence(text);
            if (confidence != null) event.put("confidence", confidence);
            JSONArray warnings = new JSONArray();
            if (recognisedText.trim().isEmpty()) {
                warnings.put("Im Foto wurde kein Text erkannt. Bitte Originalfoto prüfen und Angaben ergänzen.");
            }
            if (layout.optBoolean("truncated")) {
                warnings.put("Der Beleg enthält mehr Text oder Positionen als verarbeitet werden können. "
                    + "Die Erkennung ist unvollständig; bitte Originalfoto prüfen.");
            }
            if (warnings.length() > 0) event.put("ocrWarnings", warnings);
            // True only if the event was delivered, i.e. the job was still current at send time.
            keepPhoto = complete(jobId, event);
        } catch (OutOfMemoryError error) {
            // The && photoSaved keeps a partly written photo from being kept, since failure can
            // return true even when no photo was passed.
            keepPhoto = failure(jobId, "Das Foto ist zu groß für den verfügbaren Arbeitsspeicher. Bitte einen kleineren Ausschnitt wählen.",
                photoSaved ? photo : null, recognisedText) && photoSaved;
        } catch (LinkageError error) {
            keepPhoto = failure(jobId, "Die eingebaute Offline-Texterkennung konnte auf diesem Gerät nicht geladen werden.",
                photoSaved ? photo : null, recognisedText) && photoSaved;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            keepPhoto = failure(jobId, friendlyError(error), photoSaved ? photo : null, recognisedText) && photoSaved;
        } finally {
            // While the task is still running, the recogniser, the bitmap it reads and the permit
            // are kept until it completes; the listener runs on whichever thread completes the
            // task, and the next job waits on the permit meanwhile.
            if (task != null && !task.isComplete()) {
                final TextRecognizer recognizerToClose = recognizer;
                final Bitmap bitmapToRecycle = bitmap;
                final boolean releasePermit = ownsNativeSlot;
                task.addOnCompleteListener(Runnable::run, completed -> release(recognizerToClose, bitmapToRecycle, releasePermit));
            } else {
                release(recognizer, bitmap, ownsNativeSlot);
            }
            if (!keepPhoto && photo != null) photo.delete();
            synchronized (jobLock) {
                // Cleared only if no later start or cancel has moved the generation on, so a newer
                // job's active flag is left alone.
                if (generation.get() == jobId) active.set(false);
            }
        }
    }

    /**
     * The finally block returns the permit even if closing or recycling throws.
     */
    private void release(TextRecognizer recognizer, Bitmap bitmap, boolean releasePermit) {
        try {
            if (recognizer != null) {
                try { recognizer.close(); } catch (RuntimeException ignored) { /* best effort */ }
            }
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        } finally {
            if (releasePermit) nativeSlot.release();
        }
    }

    /**
     * Re-checks validity under jobLock so a cancel cannot slip between the check and the send;
     * clearing active here makes isActive read false as soon as the event is out.
     */
    private boolean complete(int jobId, JSONObject event) {
        synchronized (jobLock) {
            if (!valid(jobId)) return false;
            active.set(false);
            events.send(event);
            return true;
        }
    }

    /**
     * Returns false when the job is stale or the event cannot be built or sent; partialText is
     * empty unless the failure came after the text was capped.
     */
    private boolean failure(int jobId, String message, File photo, String partialText) {
        if (!valid(jobId)) return false;
        try {
            JSONObject event = new JSONObject()
                .put("type", "error")
                .put("ocrJob", jobId)
                .put("message", message)
                .put("text", partialText == null ? "" : partialText)
                .put("rawText", partialText == null ? "" : partialText)
                .put("engine", ENGINE);
            if (photo != null && photo.isFile()) {
                event.put("photoId", photo.getName());
                // A hash failure still lets the error event go out, just without imageHash.
                try { event.put("imageHash", fileHash(photo)); } catch (Exception ignored) { /* best effort */ }
            }
            return complete(jobId, event);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Walks to the root cause, stopping at a self-referencing cause. Example: an
     * ExecutionException wrapping an MlKitException yields the fixed recogniser message, while an
     * IllegalStateException thrown in recognise has no cause and shows its own message.
     */
    private static String friendlyError(Exception error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        if (cause instanceof MlKitException) {
            return "Die eingebaute Texterkennung konnte den Beleg nicht lesen. Das Foto bleibt zur manuellen Prüfung erhalten.";
        }
        String message = cause.getMessage();
        return message == null || message.trim().isEmpty()
            ? "Der Bon konnte nicht gelesen werden. Bitte Originalfoto prüfen und erneut versuchen."
            : message;
    }

    private static JSONObject box(Rect rect) throws Exception {
        // A missing bounding box gives null, and callers then omit the "box" key.
        if (rect == null) return null;
        return new JSONObject()
            .put("left", rect.left)
            .put("top", rect.top)
            .put("right", rect.right)
            .put("bottom", rect.bottom);
    }

    private static void addConfidence(JSONObject target, float confidence) throws Exception {
        // Out-of-range or non-finite confidences leave the key absent rather than writing a bad
        // value.
        if (!Float.isNaN(confidence) && !Float.isInfinite(confidence)
            && confidence >= 0f && confidence <= 1f) target.put("confidence", confidence);
    }

    private static String capText(String value, int maximum) {
        if (value == null) return "";
        if (value.length() <= maximum) return value;
        // A negative maximum gives an empty string.
        int cut = Math.max(0, maximum);
        // Do not create an unpaired surrogate at the JSON boundary.
        if (cut > 0 && Character.isHighSurrogate(value.charAt(cut - 1))) cut--;
        return value.substring(0, cut);
    }

    /**
     * One budget per layout call, shared by blocks, lines and words; nodes and characters count
     * down, words counts up, and truncated records any cut.
     */
    private static final class LayoutBudget {
        int nodes = 40_000;
        int characters = 180_000;
        int words;
        boolean truncated;

        /**
         * Reserves count nodes or, if too few remain, reserves nothing and marks truncation.
         */
        boolean nodes(int count) {
            if (nodes < count) {
                truncated = true;
                return false;
            }
            nodes -= count;
            return true;
        }

        /**
         * The limit is the smaller of the per-field maximum and the remaining characters. Example:
         * 100 left, maximum 4000, a 250-char word keeps 100 chars and leaves 0, after which
         * non-empty texts become "" and set truncated.
         */
        String text(String value, int maximum) {
            String source = value == null ? "" : value;
            int limit = Math.min(maximum, Math.max(0, characters));
            String capped = capText(source, limit);
            characters -= capped.length();
            if (capped.length() != source.length()) truncated = true;
            return capped;
        }
    }

    private static JSONObject layout(Text text, int imageWidth, int imageHeight) throws Exception {
        JSONArray blocks = new JSONArray();
        JSONArray lines = new JSONArray();
        LayoutBudget budget = new LayoutBudget();
        int blockIndex = 0;
        blockLoop:
        for (Text.TextBlock block : text.getTextBlocks()) {
            if (blockIndex >= 300 || !budget.nodes(10)) {
                budget.truncated = true;
                break;
            }
            JSONObject item = new JSONObject()
                .put("index", blockIndex)
                .put("text", budget.text(block.getText(), 24_000));
            JSONObject box = box(block.getBoundingBox());
            if (box != null) item.put("box", box);
            blocks.put(item);
            int lineIndex = 0;
            for (Text.Line line : block.getLines()) {
                // The labelled break stops the whole layout, not just this block.
                if (lines.length() >= 1_200 || !budget.nodes(14)) {
                    budget.truncated = true;
                    break blockLoop;
                }
                JSONArray words = new JSONArray();
                for (Text.Element element : line.getElements()) {
                    // This stops only this line's words; the line is still added, and once 5000
                    // words are reached later lines are added with empty word lists.
                    if (budget.words >= 5_000 || !budget.nodes(10)) {
                        budget.truncated = true;
                        break;
                    }
                    JSONObject word = new JSONObject().put("text", budget.text(element.getText(), 4_000));
                    JSONObject wordBox = box(element.getBoundingBox());
                    if (wordBox != null) word.put("box", wordBox);
                    addConfidence(word, element.getConfidence());
                    words.put(word);
                    budget.words++;
                }
                // The line text is charged after its words, so word texts use the character budget
                // first.
                JSONObject lineItem = new JSONObject()
                    .put("text", budget.text(line.getText(), 8_000))
                    .put("blockIndex", blockIndex)
                    .put("lineIndex", lineIndex++)
                    .put("words", words);
                JSONObject lineBox = box(line.getBoundingBox());
                if (lineBox != null) lineItem.put("box", lineBox);
                addConfidence(lineItem, line.getConfidence());
                lines.put(lineItem);
            }
            blockIndex++;
        }
        return new JSONObject()
            .put("width", imageWidth)
            .put("height", imageHeight)
            .put("coordinateSpace", "normalised-photo")
            .put("blocks", blocks)
            .put("lines", lines)
            .put("truncated", budget.truncated);
    }

    /**
     * Weighted by word length. Example: "Milch" at 0.9 and "2" at 0.5 give (4.5 + 0.5) / 6 ≈
     * 0.833, returned as about 83.3.
     */
    private static Double meanConfidence(Text text) {
        double weighted = 0;
        long weight = 0;
        int elements = 0;
        // Confidence is weighted by word length; values outside [0, 1], NaN and infinity are skipped.
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                for (Text.Element element : line.getElements()) {
                    // Only the first 5000 elements are counted, matching the layout's word cap;
                    // skipped elements count toward the 5000 too.
                    if (elements++ >= 5_000) return weight == 0 ? null
                        : Math.max(0d, Math.min(100d, weighted / weight * 100d));
                    float value = element.getConfidence();
                    if (Float.isNaN(value) || Float.isInfinite(value) || value < 0f || value > 1f) continue;
                    // Empty words still weigh 1 so their confidence is not lost.
                    int length = Math.max(1, element.getText().length());
                    weighted += value * length;
                    weight += length;
                }
            }
        }
        if (weight == 0) return null;
        return Math.max(0d, Math.min(100d, weighted / weight * 100d));
    }

    /**
     * Opens the URI three times, for bounds, pixels and EXIF, because each read consumes its
     * stream.
     */
    private Bitmap normalisedBitmap(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        // Images over 500 million pixels are rejected before any pixel memory is allocated.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
            || (long) bounds.outWidth * bounds.outHeight > 500_000_000L) {
            throw new IllegalArgumentException("Die Datei ist kein lesbares Bonfoto.");
        }
        int sample = 1;
        // Doubles until both limits hold. Example: 8000x6000 is 48M pixels at sample 1; at sample
        // 2 it is 4000x3000 = 12M with a longest side of 4000, so sample 2 is used.
        while ((long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > 12_000_000L
            || Math.max(bounds.outWidth, bounds.outHeight) / sample > 7_200) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(stream, null, options);
        }
        if (source == null) throw new IllegalArgumentException("Das Bonfoto konnte nicht geöffnet werden.");

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(stream).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) { /* keep decoded orientation */ }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
            default: break;
        }
        if (!matrix.isIdentity()) {
            Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // createBitmap can hand back the same instance, and recycling it then would destroy
            // the result.
            if (oriented != source) {
                source.recycle();
                source = oriented;
            }
        }
        return source;
    }

    /**
     * Streams the file in 64 KiB chunks and formats the SHA-256 digest with ReceiptStore.hex.
     */
    static String fileHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return ReceiptStore.hex(digest.digest());
    }

    static byte[] readLimited(InputStream stream, int maximum) throws Exception {
        if (stream == null) throw new IllegalArgumentException("Die Datei konnte nicht geöffnet werden.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            // Rejects as soon as the running total would pass maximum; exactly maximum bytes are
            // accepted. Example: maximum 20000 fails on the second 16384-byte chunk.
            if (output.size() + read > maximum) throw new IllegalArgumentException("Die Datei ist zu groß.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * For events that have no job id; suppressed after close, and errors from building or sending
     * are swallowed.
     */
    private void send(String type, String message) {
        if (closed) return;
        try { events.send(new JSONObject().put("type", type).put("message", message)); }
        catch (Exception ignored) { /* best effort */ }
    }

    private void send(int jobId, String type, String message) {
        // Progress and cancel messages for a stale job are dropped here.
        if (!isCurrentJob(jobId)) return;
        try { events.send(new JSONObject().put("type", type).put("message", message).put("ocrJob", jobId)); }
        catch (Exception ignored) { /* best effort */ }
    }
}
