/*
 * Connects ProjectsCatalogFragment to its inflated layout: it fills the recycler view, the three
 * buttons and the progress bar, and routes the close, open and erase clicks to the fragment's
 * handler methods. The constructor assigns every field before onCreateView continues past
 * ButterKnife.bind, which is why the fragment can configure them immediately. unbind nulls the
 * five fields, detaches the three listeners and can run only once.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.galdero.dev.raystoryboard.R;

public class ProjectsCatalogFragment_ViewBinding implements Unbinder {
  private ProjectsCatalogFragment target;

  private View doneButtonView;

  private View openButtonView;

  private View eraseButtonView;

  public ProjectsCatalogFragment_ViewBinding(final ProjectsCatalogFragment target, View source) {
    this.target = target;

    View view;
    // The recycler view and the progress bar have no click handlers, so each is looked up and cast
    // in a single call, and no reference is kept for unbind.
    target.catalogRecyclerView = Utils.findRequiredViewAsType(source, R.id.projects_catalog_recycler_list_view, "field 'catalogRecyclerView'", RecyclerView.class);
    // The close button is bound as an ImageButton, unlike open and erase, so the cast type must
    // match the layout or castView throws.
    view = Utils.findRequiredView(source, R.id.close_button, "field 'doneButton' and method 'doneButton'");
    target.doneButton = Utils.castView(view, R.id.close_button, "field 'doneButton'", ImageButton.class);
    doneButtonView = view;
    // Each listener is debounced, so a quick double tap on close, open or erase runs the handler
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.doneButton(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.open_button, "field 'openButton' and method 'openButton'");
    target.openButton = Utils.castView(view, R.id.open_button, "field 'openButton'", Button.class);
    openButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.openButton(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.erase_button, "field 'eraseButton' and method 'eraseButton'");
    target.eraseButton = Utils.castView(view, R.id.erase_button, "field 'eraseButton'", Button.class);
    eraseButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.eraseButton(clicked);
      }
    });
    // The progress bar is bound last. It is still assigned before onCreateView shows it, because
    // the whole constructor runs inside ButterKnife.bind.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.projects_catalog_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ProjectsCatalogFragment target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.catalogRecyclerView = null;
    target.doneButton = null;
    target.openButton = null;
    target.eraseButton = null;
    target.progressBar = null;

    // Detaching the listeners releases the anonymous classes that capture the fragment.
    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    openButtonView.setOnClickListener(null);
    openButtonView = null;
    eraseButtonView.setOnClickListener(null);
    eraseButtonView = null;
  }
}
