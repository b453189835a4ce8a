/*
 * Holds one shared Jackson ObjectMapper, set up once in a static block. It omits null fields when
 * writing and ignores unknown properties when reading.
 */
package com.wordnik.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {
  private static ObjectMapper mapper;

  static {
    mapper = new ObjectMapper();
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  public static ObjectMapper getJsonMapper() {
    return mapper;
  }
}
