/*
 * Wires the export dialog's two buttons and progress bar to the fragment's fields. The constructor
 * looks each one up by id and fails if one is missing or has the wrong type. Clicks on the PDF and
 * JPEG buttons go through debouncing listeners to clickPDFExport and clickJPEGExport. unbind nulls
 * those fields, removes both click listeners, and throws if called a second time.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.galdero.dev.raystoryboard.R;

public class PDFExportFragment_ViewBinding implements Unbinder {
  private PDFExportFragment target;

  /**
   * Button views kept apart from the fragment's fields so unbind can remove their listeners after
   * those fields are cleared.
   */
  private View clickPDFExportButtonView;

  private View clickJPGExportView;

  public PDFExportFragment_ViewBinding(final PDFExportFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.export_2pdf_button, "field 'clickPDFExportButton'");
    target.clickPDFExportButton = Utils.castView(view, R.id.export_2pdf_button, "field 'clickPDFExportButton'", Button.class);
    clickPDFExportButtonView = view;
    // Debouncing ignores repeat taps until the main thread runs again, so one burst of taps writes
    // one file.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickPDFExport(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.export_2jpg_button, "field 'clickJPGExport'");
    target.clickJPGExport = Utils.castView(view, R.id.export_2jpg_button, "field 'clickJPGExport'", Button.class);
    clickJPGExportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickJPEGExport(clicked);
      }
    });
    // The progress bar gets no listener, so unbind only has to clear its field.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    PDFExportFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clickPDFExportButton = null;
    target.clickJPGExport = null;
    target.progressBar = null;

    clickPDFExportButtonView.setOnClickListener(null);
    clickPDFExportButtonView = null;
    clickJPGExportView.setOnClickListener(null);
    clickJPGExportView = null;
  }
}
