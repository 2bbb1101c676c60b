/*
 * Serves app-private files through content URIs of the form photos/<id> plus one fixed update
 * package at updates/update.apk. The static helpers directory, file and uri are also called
 * directly by other code to locate photo files and build their URIs, so photo name validation
 * lives in one place. query, getType and openFile each start with resolve, which maps a URI to a
 * file or throws, and then work on that file. insert, update and delete are refused.
 */
package de.ixtavel.einkauf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class PrivatePhotoProvider extends ContentProvider {
  /**
   * Both uri and resolve use this value, so URIs built by uri have the only authority that resolve
   * accepts.
   */
  static final String AUTHORITY = "de.ixtavel.einkauf.files";

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * Creates the photos subfolder of internal files storage on first use; if it still does not
   * exist after mkdirs, an IllegalStateException is thrown.
   */
  static File directory(Context context) {
    File directory = new File(context.getFilesDir(), "photos");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IllegalStateException("Fotoordner konnte nicht angelegt werden.");
    }
    return directory;
  }

  static File file(Context context, String id) {
    // Accepts only p_ or camera_ followed by 32 lowercase hex digits and .jpg, so separators and
    // .. can never reach the path.
    if (id == null || !id.matches("(?:p|camera)_[a-f0-9]{32}\\.jpg")) {
      throw new IllegalArgumentException("Ungültige Fotokennung.");
    }
    File directory = directory(context);
    File photo = new File(directory, id);
    // Canonical paths resolve symbolic links, so a link inside the folder that points elsewhere
    // fails the parent comparison below.
    try {
      // The photo must lie directly inside the photo directory.
      if (!directory.getCanonicalFile().equals(photo.getCanonicalFile().getParentFile())) {
        throw new IllegalArgumentException("Ungültiger Fotopfad.");
      }
    } catch (IOException exception) {
      throw new IllegalArgumentException("Fotopfad konnte nicht geprüft werden.");
    }
    return photo;
  }

  static Uri uri(String photoId) {
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
               .appendPath("photos").appendPath(photoId).build();
  }

  /**
   * The update path is matched exactly and checked first. Anything else must be photos/<id>, and
   * the id is validated by file, so a malformed id surfaces as IllegalArgumentException.
   */
  private File resolve(Uri uri) {
    if (AUTHORITY.equals(uri.getAuthority()) && uri.getPathSegments().size() == 2
            && "updates".equals(uri.getPathSegments().get(0))
            && "update.apk".equals(uri.getLastPathSegment())) {
      return new File(new File(getContext().getCacheDir(), "updates"), "update.apk");
    }
    if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 2
            || !"photos".equals(uri.getPathSegments().get(0))) {
      throw new IllegalArgumentException("Unbekannte Foto-Adresse.");
    }
    return file(getContext(), uri.getLastPathSegment());
  }

  @Override
  public String getType(Uri uri) {
    resolve(uri);
    // Relies on resolve having accepted the URI, so the first segment can only be updates or
    // photos here.
    return uri.getPathSegments().get(0).equals("updates") ? "application/vnd.android.package-archive"
                   : "image/jpeg";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
                      String sort) {
    File file = resolve(uri);
    String[] requested = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME,
                                                   OpenableColumns.SIZE}
                                            : projection;
    // Without a projection the two OpenableColumns are returned; any other requested column stays
    // null in the single row.
    MatrixCursor cursor = new MatrixCursor(requested, 1);
    Object[] row = new Object[requested.length];
    for (int index = 0; index < requested.length; index++) {
      if (OpenableColumns.DISPLAY_NAME.equals(requested[index])) {
        row[index] = file.getName();
      } else if (OpenableColumns.SIZE.equals(requested[index])) {
        // length returns 0 for a file that does not exist, so a query on a valid but missing photo
        // id still yields a row.
        row[index] = file.length();
      }
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file;
    try {
      file = resolve(uri);
    } catch (RuntimeException exception) {
      throw new FileNotFoundException("Ungültige Foto-Adresse.");
    }
    // Only camera capture targets may be opened for writing.
    if (!"r".equals(mode) && !file.getName().startsWith("camera_")) {
      throw new FileNotFoundException("Dieses Belegfoto ist schreibgeschützt.");
    }
    // Only the plain read and write modes pass; strings such as wa are refused before parseMode
    // sees them.
    if (!"r".equals(mode) && !"w".equals(mode) && !"wt".equals(mode) && !"rw".equals(mode)
            && !"rwt".equals(mode)) {
      throw new FileNotFoundException("Unzulässiger Zugriff.");
    }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
