/*
 * Supplies DefaultExtractors.createExtractors() to any caller that uses ExtractorsFactory.
 */
package media.mp4;

import extractor.Extractor;
import extractor.ExtractorsFactory;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

  @Override
  public final Extractor[] createExtractors() {
    return DefaultExtractors.createExtractors();
  }
}
