package com.galvivo.analytics.provider.adjust;

public final class R {
  private R() {}
}
