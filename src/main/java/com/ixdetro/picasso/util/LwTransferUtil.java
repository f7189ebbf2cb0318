/*
 * Decides, for a live-wallpaper item, whether to stay in this app or hand off to the companion
 * app, showing a TransferDialog when no remembered choice applies. Both entry points follow the
 * same path. A null bean stops early, and disabled transfer or a remembered in-app choice
 * continues locally. Otherwise TLAgent's install and support checks pick an open, update or
 * download action for the commit button. The two preference flags are shared, so a choice
 * remembered in one method also applies to the other.
 */
package com.ixdetro.picasso.util;

import android.content.Context;

import com.ixdetro.picasso.dialog.TransferDialog;
import com.ixdetro.picasso.model.bean.ItemBean;
import com.ixdetro.picasso.model.bean.livewallpaper.LwBean;
import com.ixdetro.picasso.view.livewallpaper.LwPreviewActivity;
import com.ixdetro.transferliveapp.TLAgent;
import com.ixdetro.util.AppInstallCheck;
import com.ixdetro.util.PrefUtil;
import com.ixdetro.util.ToastUtil;
import com.nordebex.wallpaper.R;

/**
 * Sends live-wallpaper entry points either to this app's own screens or to the companion app
 * through TLAgent. Two remembered choices skip the dialog: KEY_OPEN_LIVE means always open the
 * companion app, and KEY_OPEN_IXDETRO means always stay in this app.
 */
public class LwTransferUtil {
	private static final String tag = "LwTransferUtil";
	private static final String KEY_OPEN_LIVE = "key_transfer_open_live";
	private static final String KEY_OPEN_IXDETRO = "key_transfer_open_ixdetro";

	/**
	 * Routes a tapped item toward its detail view; listener.onContinue(position) is the in-app
	 * path, so a null listener makes staying here a no-op, and a null bean returns without calling
	 * the listener at all.
	 */
	public static void showTransferDetailDialog(final Context context, final ItemBean bean, final int position, final OnContinueListener listener) {
		if (bean == null) {
			return;
		}
		// With transfer disabled no dialog is built and the item goes straight to the in-app path.
		if (!com.ixdetro.util.SdkUtils.isTransferEnable(context)) {
			if (listener != null) {
				listener.onContinue(position);
			}
			return;
		}
		// KEY_OPEN_IXDETRO is written only from the continue button, so once its checkbox was
		// ticked every later call skips the dialog here.
		if (PrefUtil.getBoolean(context, KEY_OPEN_IXDETRO, false)) {
			if (listener != null) {
				listener.onContinue(position);
			}
			return;
		}
		UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_detail");
		final String id = bean.id;
		final int resType = bean.resType;
		TransferDialog dialog = new TransferDialog(context);
		dialog.setTransferTitle(R.string.notice);
		// Each of the three cases sets only the content text and commit button: installed and
		// supported offers open, installed but unsupported offers update, and not installed offers
		// download. The title and continue button are shared.
		if (TLAgent.liveIsInstalled(context)) {
			if (TLAgent.liveIsSupport(context)) {
				// A remembered open choice launches the companion detail screen directly and
				// returns before buildTransfer, so the dialog object is created but never shown.
				if (PrefUtil.getBoolean(context, KEY_OPEN_LIVE, false)) {
					TLAgent.launchLiveDetailActivity(context, id);
					return;
				} else {
					// Items whose resType equals the live wallpaper meta type get the live
					// wording; every other type gets the sl wording.
					dialog.setTransferContent(resType == LwBean.getMetaInfo().type ? R.string.transfer_live_notice_open : R.string.transfer_sl_notice_open)
							.setTransferCommit(R.string.transfer_dialog_open, new TransferDialog.OnTransferCommit() {
								@Override
								public void onClick(TransferDialog dialog, boolean isChecked) {
									dialog.dismiss();
									// The dialog reaches this branch only while KEY_OPEN_LIVE is
									// false, so an unticked checkbox keeps it false and a ticked
									// one sends later calls down the direct-launch branch.
									PrefUtil.putBoolean(context, KEY_OPEN_LIVE, isChecked);
									UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_detail_open");
									TLAgent.launchLiveDetailActivity(context, id);
								}
							});
				}
			} else {
				dialog.setTransferContent(resType == LwBean.getMetaInfo().type ? R.string.transfer_live_notice_update : R.string.transfer_sl_notice_update)
						.setTransferCommit(R.string.transfer_dialog_update, new TransferDialog.OnTransferCommit() {
							@Override
							public void onClick(TransferDialog dialog, boolean isChecked) {
								// When canInstallApk is false the handler returns without
								// dismissing, so the dialog stays open and nothing is downloaded.
								if (AppInstallCheck.canInstallApk(context)) {
									dialog.dismiss();
									UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_detail_update");
									try {
										// Error is caught as well as Exception, so a failed
										// download start only ends in the op_failed toast.
										TLAgent.downloadLiveWallpaperHttp(context, TLAgent.getDetailScheme(id));
									} catch (Exception e) {
										e.printStackTrace();
										ToastUtil.showToast(context, R.string.op_failed);
									} catch (Error e) {
										e.printStackTrace();
										ToastUtil.showToast(context, R.string.op_failed);
									}
								}
							}
						});
			}
		} else {
			dialog.setTransferContent(resType == LwBean.getMetaInfo().type ? R.string.transfer_live_notice_download : R.string.transfer_sl_notice_download)
					.setTransferCommit(R.string.transfer_dialog_download, new TransferDialog.OnTransferCommit() {
						@Override
						public void onClick(TransferDialog dialog, boolean isChecked) {
							if (AppInstallCheck.canInstallApk(context)) {
								dialog.dismiss();
								UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_detail_download");
								try {
									TLAgent.downloadLiveWallpaperHttp(context, TLAgent.getDetailScheme(id));
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtil.showToast(context, R.string.op_failed);
								} catch (Error e) {
									e.printStackTrace();
									ToastUtil.showToast(context, R.string.op_failed);
								}
							}
						}
					});
		}
		dialog.setTransferCancel(R.string.transfer_dialog_continue, new TransferDialog.OnTransferCancel() {
			@Override
			public void onClick(TransferDialog dialog, boolean isChecked) {
				dialog.dismiss();
				// A true value makes the KEY_OPEN_IXDETRO check above send every later call
				// straight to the listener.
				PrefUtil.putBoolean(context, KEY_OPEN_IXDETRO, isChecked);
				UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_detail_continue");
				if (listener != null) {
					listener.onContinue(position);
				}
			}
		}).buildTransfer();
	}

	/**
	 * Same decision for the preview screen: the in-app path is LwPreviewActivity.launch with the
	 * bean itself, and the wording is always the live text whatever the bean type.
	 */
	public static void showTransferLivePreDialog(final Context context, final LwBean bean) {
		// Unlike the detail variant, a null context also stops here; nothing is launched.
		if (bean == null || context == null) {
			return;
		}
		if (!com.ixdetro.util.SdkUtils.isTransferEnable(context)) {
			LwPreviewActivity.launch(context, bean.id, bean);
			return;
		}
		if (PrefUtil.getBoolean(context, KEY_OPEN_IXDETRO, false)) {
			LwPreviewActivity.launch(context, bean.id, bean);
			return;
		}
		UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_livepreview");
		final String id = bean.id;
		TransferDialog dialog = new TransferDialog(context);
		dialog.setTransferTitle(R.string.notice);
		if (TLAgent.liveIsInstalled(context)) {
			if (TLAgent.liveIsSupport(context)) {
				// Logs the same open event the commit button logs, so both routes to the companion
				// preview are counted.
				if (PrefUtil.getBoolean(context, KEY_OPEN_LIVE, false)) {
					UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_livepreview_open");
					TLAgent.launchLivePreActivity(context, id);
					return;
				} else {
					dialog.setTransferContent(R.string.transfer_live_notice_open)
							.setTransferCommit(R.string.transfer_dialog_open, new TransferDialog.OnTransferCommit() {
								@Override
								public void onClick(TransferDialog dialog, boolean isChecked) {
									dialog.dismiss();
									UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_livepreview_open");
									PrefUtil.putBoolean(context, KEY_OPEN_LIVE, isChecked);
									TLAgent.launchLivePreActivity(context, id);
								}
							});
				}
			} else {
				dialog.setTransferContent(R.string.transfer_live_notice_update)
						.setTransferCommit(R.string.transfer_dialog_update, new TransferDialog.OnTransferCommit() {
							@Override
							public void onClick(TransferDialog dialog, boolean isChecked) {
								if (AppInstallCheck.canInstallApk(context)) {
									dialog.dismiss();
									UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_livepreview_update");
									try {
										TLAgent.downloadLiveWallpaperHttp(context, TLAgent.getDetailScheme(id));
									} catch (Exception e) {
										e.printStackTrace();
										ToastUtil.showToast(context, R.string.op_failed);
									} catch (Error e) {
										e.printStackTrace();
										ToastUtil.showToast(context, R.string.op_failed);
									}
								}
							}
						});
			}
		} else {
			dialog.setTransferContent(R.string.transfer_live_notice_download)
					.setTransferCommit(R.string.transfer_dialog_download, new TransferDialog.OnTransferCommit() {
						@Override
						public void onClick(TransferDialog dialog, boolean isChecked) {
							if (AppInstallCheck.canInstallApk(context)) {
								dialog.dismiss();
								UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_livepreview_download");
								try {
									TLAgent.downloadLiveWallpaperHttp(context, TLAgent.getDetailScheme(id));
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtil.showToast(context, R.string.op_failed);
								} catch (Error e) {
									e.printStackTrace();
									ToastUtil.showToast(context, R.string.op_failed);
								}
							}
						}
					});
		}
		// The preview is launched and the choice saved on every continue click, ticked or not.
		dialog.setTransferCancel(R.string.transfer_dialog_continue, new TransferDialog.OnTransferCancel() {
			@Override
			public void onClick(TransferDialog dialog, boolean isChecked) {
				dialog.dismiss();
				UmengAnaUtil.anaTransferLiveOp(context, "dialog_show_livepreview_continue");
				LwPreviewActivity.launch(context, id, bean);
				PrefUtil.putBoolean(context, KEY_OPEN_IXDETRO, isChecked);
			}
		}).buildTransfer();
	}

	/**
	 * Receives the position passed to showTransferDetailDialog, unchanged.
	 */
	public interface OnContinueListener {
		void onContinue(int position);
	}
}
