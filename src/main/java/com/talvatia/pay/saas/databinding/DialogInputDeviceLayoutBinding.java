/*
 * Gives typed access to the views of the dialog_input_device_layout layout under a FrameLayout
 * root. They include eleven views: text views, rows, buttons, an image view and an IPEditView. The
 * inflate overloads build the tree and pass it to bind. bind resolves each id in a fixed order and
 * either returns a binding holding all eleven or throws, naming the first id it could not find.
 * Fields are final and assigned only through the private constructor, so a returned binding has
 * every view present.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.views.IPEditView;

public final class DialogInputDeviceLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView blDeviceText;

  @NonNull
  public final LinearLayout bluetoothRow;

  @NonNull
  public final TextView channelValueTv;

  @NonNull
  public final ImageView closePrinterDialogButton;

  @NonNull
  public final TextView companyValueTv;

  /**
   * Typed as the app's IPEditView, so the element with id networkRow in the layout must be an
   * IPEditView (or subclass) for bind to succeed.
   */
  @NonNull
  public final IPEditView networkRow;

  @NonNull
  public final Button savePrintSettingsButton;

  @NonNull
  public final Button settingsTestPrintButton;

  /**
   * Bound as a TextView, not a Button, so only TextView and View members are available on it
   * without a cast.
   */
  @NonNull
  public final TextView unbindPrinterButton;

  @NonNull
  public final TextView usbDeviceText;

  @NonNull
  public final LinearLayout usbRow;

  private DialogInputDeviceLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull TextView blDeviceText, @NonNull LinearLayout bluetoothRow,
      @NonNull TextView channelValueTv, @NonNull ImageView closePrinterDialogButton,
      @NonNull TextView companyValueTv, @NonNull IPEditView networkRow,
      @NonNull Button savePrintSettingsButton, @NonNull Button settingsTestPrintButton,
      @NonNull TextView unbindPrinterButton, @NonNull TextView usbDeviceText,
      @NonNull LinearLayout usbRow) {
    this.rootView = rootView;
    this.blDeviceText = blDeviceText;
    this.bluetoothRow = bluetoothRow;
    this.channelValueTv = channelValueTv;
    this.closePrinterDialogButton = closePrinterDialogButton;
    this.companyValueTv = companyValueTv;
    this.networkRow = networkRow;
    this.savePrintSettingsButton = savePrintSettingsButton;
    this.settingsTestPrintButton = settingsTestPrintButton;
    this.unbindPrinterButton = unbindPrinterButton;
    this.usbDeviceText = usbDeviceText;
    this.usbRow = usbRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputDeviceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attach leaves the root detached and without parent layout params;
    // callers must add getRoot() somewhere themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputDeviceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; attaching is done below with addView, which requires
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_input_device_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputDeviceLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    // Eleven lookups run in the field order above. Worked case: if usbRow is the only absent view,
    // the first ten lookups succeed and are discarded, id ends at R.id.usbRow, and the throw names
    // it.
    missingId: {
      id = R.id.blDeviceText;
      TextView blDeviceText = ViewBindings.findChildViewById(rootView, id);
      if (blDeviceText == null) {
        break missingId;
      }

      id = R.id.bluetoothRow;
      LinearLayout bluetoothRow = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothRow == null) {
        break missingId;
      }

      id = R.id.channelValueTv;
      TextView channelValueTv = ViewBindings.findChildViewById(rootView, id);
      if (channelValueTv == null) {
        break missingId;
      }

      id = R.id.closePrinterDialogButton;
      ImageView closePrinterDialogButton = ViewBindings.findChildViewById(rootView, id);
      if (closePrinterDialogButton == null) {
        break missingId;
      }

      id = R.id.companyValueTv;
      TextView companyValueTv = ViewBindings.findChildViewById(rootView, id);
      if (companyValueTv == null) {
        break missingId;
      }

      id = R.id.networkRow;
      // findChildViewById is generic, so the assignment to IPEditView casts the found view; a view
      // of another class under this id throws ClassCastException here, not the missing-view error.
      IPEditView networkRow = ViewBindings.findChildViewById(rootView, id);
      if (networkRow == null) {
        break missingId;
      }

      id = R.id.savePrintSettingsButton;
      Button savePrintSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (savePrintSettingsButton == null) {
        break missingId;
      }

      id = R.id.settingsTestPrintButton;
      Button settingsTestPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsTestPrintButton == null) {
        break missingId;
      }

      id = R.id.unbindPrinterButton;
      TextView unbindPrinterButton = ViewBindings.findChildViewById(rootView, id);
      if (unbindPrinterButton == null) {
        break missingId;
      }

      id = R.id.usbDeviceText;
      TextView usbDeviceText = ViewBindings.findChildViewById(rootView, id);
      if (usbDeviceText == null) {
        break missingId;
      }

      id = R.id.usbRow;
      LinearLayout usbRow = ViewBindings.findChildViewById(rootView, id);
      if (usbRow == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed; the cast requires the layout root to be a
      // FrameLayout.
      return new DialogInputDeviceLayoutBinding((FrameLayout) rootView, blDeviceText, bluetoothRow,
          channelValueTv, closePrinterDialogButton, companyValueTv, networkRow,
          savePrintSettingsButton, settingsTestPrintButton, unbindPrinterButton, usbDeviceText,
          usbRow);
    }
    // Turns the id of the first missing view into its "package:id/name" string for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
