package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import streams.Source;
import streams.Streams;

class b_2 extends v_2 {

  // Length of the "file:///android_asset/" prefix
  private static final int d = 22;
  private final Object b = new Object();

  private AssetManager c; // Initialized lazily
  private final Context a;

  b_2(Context ctx) {
    this.a = ctx;
  }

  static String j(t_2 data) {
    return data.d.toString().substring(d);
  }

  @Override public boolean c(t_2 data) {
    Uri uri = data.d;
    return ("file".equals(uri.getScheme())
        && !uri.getPathSegments().isEmpty()
        && "android_asset".equals(uri.getPathSegments().get(0)));
  }

  @Override public v_2.a_2 f(t_2 data, int networkPolicy) throws IOException {
    // The AssetManager is fetched once, under lock b, on the first load.
    if (c == null) {
      synchronized (b) {
        if (c == null) {
          c = a.getAssets();
        }
      }
    }
    Source source = Streams.source(c.open(j(data)));
    return new v_2.a_2(source, q_2.e_2.DISK);
  }
}
