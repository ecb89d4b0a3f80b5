/*
 * Implements ExtractorsFactory by returning FallbackExtractors.createExtractors() on each call.
 */
package media.mp4;

import extractor.Extractor;
import extractor.ExtractorsFactory;

public final class FallbackExtractorsFactory implements ExtractorsFactory {

  @Override
  public final Extractor[] createExtractors() {
    return FallbackExtractors.createExtractors();
  }
}
