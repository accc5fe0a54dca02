/*
 * Wraps a URI handler as a no-argument callback that opens one of two fixed web pages and returns
 * Unit. The class id set at construction picks the page. Any Throwable from openUri is caught and
 * passed to ResultKt.createFailure, whose result is dropped, so the caller never sees the failure.
 */
package com.ralbedor.guard.n1.ui;

import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.ui.platform.AndroidUriHandler;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Opens the guard help page (ids 0 and 1) or the downloads page (other ids).
 * A failure to open the page is swallowed.
 */
public final class OpenUriAction implements Function0 {
  public final /* synthetic */ int $r8$classId;
  public final AndroidUriHandler uriHandler;
  /**
   * The scope argument is not stored, and this constructor always selects id 1, which opens the
   * help page.
   */
  public /* synthetic */ OpenUriAction(ColumnScopeInstance scope, AndroidUriHandler uriHandler) {
    this.$r8$classId = 1;
    this.uriHandler = uriHandler;
  }

  public /* synthetic */ OpenUriAction(AndroidUriHandler uriHandler, int i) {
    this.$r8$classId = i;
    this.uriHandler = uriHandler;
  }

  @Override
  public final Object invoke() {
    // Ids 0 and 1 share the help page, while 2 and every other id share the downloads page; for
    // example, id 7 falls to default.
    switch ($r8$classId) {
      case 0:
        try {
          this.uriHandler.openUri("https://control.guardapp.example/ayuda/guardia");
        } catch (Throwable th) {
          ResultKt.createFailure(th);
        }
        return Unit.INSTANCE;
      case 1:
        try {
          this.uriHandler.openUri("https://control.guardapp.example/ayuda/guardia");
        } catch (Throwable th2) {
          ResultKt.createFailure(th2);
        }
        return Unit.INSTANCE;
      case 2:
        try {
          this.uriHandler.openUri("https://guardapp.example/descargas");
        } catch (Throwable th3) {
          ResultKt.createFailure(th3);
        }
        return Unit.INSTANCE;
      default:
        try {
          this.uriHandler.openUri("https://guardapp.example/descargas");
        } catch (Throwable th4) {
          ResultKt.createFailure(th4);
        }
        return Unit.INSTANCE;
    }
  }
}
