/*
 * IOException subtype; searchOpenFile catches it to drop files whose reads fail.
 */
package positioning;

import java.io.IOException;

public final class FileReadException extends IOException {

  FileReadException(String desc){
    super(desc);
  }

}
