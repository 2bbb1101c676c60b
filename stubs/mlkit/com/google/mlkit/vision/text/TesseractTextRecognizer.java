// Stand-in for ML Kit's on-device text recogniser, whose native libraries load only on Android:
// process() hands the bitmap (as PNG) to Debian's tesseract (German, --psm 4, TSV) on its own
// worker and completes a real Task with the blocks, lines and words that tesseract read.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class TesseractTextRecognizer implements TextRecognizer {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private volatile Process running;
  private volatile boolean closed;

  @Override
  public Task<Text> process(InputImage image) {
    TaskCompletionSource<Text> result = new TaskCompletionSource<>();
    try {
      worker.execute(() -> {
        try {
          result.setResult(recognise(image.getBitmapInternal()));
        } catch (Exception error) {
          result.setException(error instanceof MlKitException ? error
              : new MlKitException("Texterkennung fehlgeschlagen: " + error.getMessage(),
                                   MlKitException.UNAVAILABLE));
        }
      });
    } catch (RejectedExecutionException error) {
      result.setException(new MlKitException("Die Texterkennung ist geschlossen.",
                                             MlKitException.UNAVAILABLE));
    }
    return result.getTask();
  }

  private Text recognise(Bitmap bitmap) throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) {
      throw new MlKitException("Das Bild konnte nicht übergeben werden.", MlKitException.UNAVAILABLE);
    }
    ProcessBuilder builder = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", "deu",
        "--dpi", "300", "--psm", "4", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD);
    builder.environment().put("OMP_THREAD_LIMIT", "1");
    Process process = builder.start();
    running = process;
    // close() may run before running is set and find nothing to kill, so the new process is killed
    // here; the closed check after waitFor then fails the task.
    if (closed) process.destroyForcibly();
    // Rows of words, keyed by block and then by paragraph and line.
    Map<Integer, Map<String, List<String[]>>> blocks = new LinkedHashMap<>();
    try {
      try (OutputStream input = process.getOutputStream()) {
        input.write(png.toByteArray());
      }
      try (BufferedReader output = new BufferedReader(
          new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        output.readLine();
        for (String row; (row = output.readLine()) != null; ) {
          String[] cells = row.split("\t", 12);
          // Tesseract's TSV columns are level, page, block, paragraph, line, word, left, top,
          // width, height, confidence and text; level 5 rows are words, so layout rows and empty
          // words are skipped.
          if (cells.length < 12 || !"5".equals(cells[0]) || cells[11].trim().isEmpty()) continue;
          blocks.computeIfAbsent(Integer.parseInt(cells[2]), key -> new LinkedHashMap<>())
              .computeIfAbsent(cells[3] + "/" + cells[4], key -> new ArrayList<>()).add(cells);
        }
      }
      if (process.waitFor() != 0 || closed) {
        throw new MlKitException("tesseract konnte das Bild nicht lesen.", MlKitException.UNAVAILABLE);
      }
    } catch (java.io.IOException error) {
      throw new MlKitException("tesseract ist nicht verfügbar.", MlKitException.UNAVAILABLE);
    } finally {
      running = null;
    }
    List<Text.TextBlock> textBlocks = new ArrayList<>();
    List<String> blockTexts = new ArrayList<>();
    for (Map<String, List<String[]>> block : blocks.values()) {
      List<Text.Line> lines = new ArrayList<>();
      List<String> lineTexts = new ArrayList<>();
      Rect blockBox = null;
      for (List<String[]> words : block.values()) {
        List<Text.Element> elements = new ArrayList<>();
        List<String> wordTexts = new ArrayList<>();
        Rect lineBox = null;
        float confidence = 0;
        for (String[] cells : words) {
          int left = Integer.parseInt(cells[6]);
          int top = Integer.parseInt(cells[7]);
          Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]),
                              top + Integer.parseInt(cells[9]));
          // Tesseract gives confidences from 0 to 100 (or negative); they are scaled and clamped
          // to ML Kit's 0..1.
          float wordConfidence = Math.max(0f, Math.min(1f, Float.parseFloat(cells[10]) / 100f));
          elements.add(new Text.Element(cells[11].trim(), box, wordConfidence));
          wordTexts.add(cells[11].trim());
          confidence += wordConfidence;
          if (lineBox == null) lineBox = new Rect(box); else lineBox.union(box);
        }
        String lineText = String.join(" ", wordTexts);
        lines.add(new Text.Line(lineText, lineBox, confidence / words.size(), elements));
        lineTexts.add(lineText);
        if (blockBox == null) blockBox = new Rect(lineBox); else blockBox.union(lineBox);
      }
      String blockText = String.join("\n", lineTexts);
      textBlocks.add(new Text.TextBlock(blockText, blockBox, lines));
      blockTexts.add(blockText);
    }
    return new Text(String.join("\n", blockTexts), textBlocks);
  }

  @Override
  public void close() {
    closed = true;
    Process process = running;
    if (process != null) process.destroyForcibly();
    worker.shutdown();
  }
}
