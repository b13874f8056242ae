/*
 * Lets the user pick an image from a grid and hands its path or name, with the current folder, to
 * an OnImageFileListener. Items of type 0 are files loaded from a folder and are reported by path;
 * other items are reported by name. Besides tapping a cell, the user can switch folder through
 * MediaFolderDialog, download an image with CoverDownloadDialog or take one from the album via
 * SelectImageAct. Each of these sets imagePicked before dismissing, and dismiss reports null when
 * nothing was picked. A long press opens rename and delete actions through
 * ImageItemLongClickListener.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.tools.SelectImageAct;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageBrowserDialog extends Dialog implements View.OnClickListener {

	int columnWidth, rowHeight;
	Context context;
	ArrayList<AppConfig.ImageItem> images;
	GridView gridView;
	String folderPath;
	View exitButton, findButton;
	TextView titleText, folderEdit, albumButton, downloadButton;
	View contentView;
	int thumbSize;
	String title;
	ImageBrowserDialog thisDialog;
	OnImageFileListener saveListener;
	boolean imagePicked; //有选过图标了，标记
	/**
	 * Name or path of the image picked last time, used only to scroll the grid to it on open.
	 */
	String selectedPath;
	/**
	 * When true, thumbnails are drawn tiled and non-folder items are loaded at thumbSize.
	 */
	boolean tileDisplay;

	public ImageBrowserDialog(Context context, OnImageFileListener onSaveImage, ArrayList<AppConfig.ImageItem> images,
			boolean tile_display, String folder_path, int thumb_size, int column_width, int row_height,
			String title, String selceted_path) {
		super(context, R.style.dialog_fullscreen);

		// Scales the requested column width by 2 when wideGrid is set, or by 1.5 otherwise, so 100
		// becomes 200 or 150; the row height is always doubled.
		column_width = column_width * (AppConfig.wideGrid ? 20 : 15) / 10;
		row_height = row_height * 20 / 10;
		
		this.thisDialog = this;
		this.saveListener = onSaveImage;
		this.images = images;
		this.folderPath = folder_path;
		this.thumbSize = thumb_size;
		this.columnWidth = column_width;
		this.rowHeight = row_height;
		this.title = title;
		this.selectedPath = selceted_path;
		this.tileDisplay = tile_display;
		this.context = getContext();

		LayoutInflater factory = LayoutInflater.from(this.context);
		contentView = factory.inflate(R.layout.image_brower1, null);

		this.setContentView(contentView);
	}

	/**
	 * Opens a folder picker seeded with the folder field's text; the chosen folder is written back
	 * to the field and loaded at once.
	 */
	private void chooseFolder() {
		MediaFolderDialog d = new MediaFolderDialog(context, context.getString(R.string.images_folder), folderEdit.getText()
				.toString(), new MediaFolderDialog.FolderSelectListener() {

			@Override
			public void onGetFolder(String folder) {
				folderEdit.setText(folder);
				applyFolder();
			}
		});
		d.show();
	}

	private void applyFolder() {
		String newFolder = folderEdit.getText().toString();
		// Strips one trailing slash, so "/sdcard/pics/" becomes "/sdcard/pics".
		if (newFolder.endsWith("/")) {
			newFolder = newFolder.substring(0, newFolder.length() - 1);
		}
		// An invalid folder leaves the image list as it is and resets the field to
		// AppConfig.imageFolder, not to the previous folder.
		if (!FileUtils2.isFolder(newFolder)) {
			FileUtils2.showToast(context,
					AppConfig.getContext().getString(R.string.folder_not_exists));
			folderEdit.setText(AppConfig.imageFolder);
			return;
		}

		AppConfig.log("##reset images");
		// drop the items loaded from the old folder before reloading
		for (int i = this.images.size() - 1; i >= 0; i--) {
			// Walks backwards so that a removal doesn't shift indices still to be visited; only
			// folder items (type 0) are dropped, and built-in ones stay.
			if (this.images.get(i).type == 0) {
				this.images.remove(i);
			}
		}
		
		folderPath = newFolder;
		// loadFolderImages appends to the same list, then a fresh adapter makes the grid rebind
		// from the start.
		AppConfig.loadFolderImages(this.images, folderPath);
		this.gridView.setAdapter(new ImageGridAdapter(context));
	}

	/**
	 * Returns the grid position to scroll to. It first looks for an item whose path equals
	 * selectedPath, then for one whose name equals it, and otherwise returns 0. With selectedPath
	 * "b.png" and items named a.png and b.png, the path pass finds nothing and the name pass
	 * returns 1.
	 */
	private int findSelectedIndex() {
		if (FileUtils2.isNull(selectedPath))
			return 0;
		
		for (int i = 0; i < images.size(); i++) {
			if (selectedPath.equals(images.get(i).path)) {
				return i;
			}
		}
		
		for (int i = 0; i < images.size(); i++) {
			if (selectedPath.equals(images.get(i).name)) {
				return i;
			}
		}
		
		return 0;
	}

	private void initViews() {
		titleText = (TextView) contentView.findViewById(R.id.titleB);
		exitButton = contentView.findViewById(R.id.exitB);
		titleText.setText(this.title);
		exitButton.setOnClickListener(this);

		findButton = contentView.findViewById(R.id.ibFind);
		findButton.setOnClickListener(this);

		folderEdit = (TextView) contentView.findViewById(R.id.ibFolderEdit);
		folderEdit.setText(this.folderPath);
		folderEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseFolder();
			}
		});

		gridView = (GridView) contentView.findViewById(R.id.ibGrid);
		gridView.setColumnWidth(columnWidth);
		gridView.setAdapter(new ImageGridAdapter(context));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final AppConfig.ImageItem item = images.get(position);

				// Folder items are reported by full path and built-in items by name, matching the
				// two passes of findSelectedIndex.
				String selectedFile = item.type == 0 ? item.path : item.name;
				saveListener.onGetImageFile(selectedFile, folderPath);
				// Set before dismiss so the overridden dismiss does not report null as well.
				imagePicked = true;
				thisDialog.dismiss();
			}
		});

		// 定位到最后一个选中的地方
		if (images.size() > 0) {
			// The size check is needed because findSelectedIndex returns 0 even for an empty list.
			gridView.setSelection(findSelectedIndex());
		}

		// 长按，准备删除，或命名
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final AppConfig.ImageItem item = images.get(position);
				if (FileUtils2.isFile(item.path)) {
					new PopupMenuHelper.DialogBuilder(getContext()).setTitle(R.string.delete)
							.setMessage("\n" + item.path)
							.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (FileUtils2.deleteFile(item.path)) {
										images.remove(item);
										BaseAdapter ba = (BaseAdapter) gridView.getAdapter();
										ba.notifyDataSetChanged();
									}
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.show();

					return true;

				} else {
					return false;
				}
			}

		});

		downloadButton = (TextView) contentView.findViewById(R.id.downloadB);
		albumButton = (TextView) contentView.findViewById(R.id.albumB);
		downloadButton.setOnClickListener(this);
		albumButton.setOnClickListener(this);

		// This runs after the listener above is set, so the grid ends up with
		// ImageItemLongClickListener, which offers both rename and delete.
		initLongClick();
	}

	private void initLongClick() {
		gridView.setOnItemLongClickListener(new ImageItemLongClickListener(this));
	}
	
	@Override
	public void dismiss() {
		// Any close without a pick, including cancel from the exit button, reports a null filename
		// with the current folder.
		if (!imagePicked)
			saveListener.onGetImageFile(null, folderPath);

		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v == findButton) {
			chooseFolder();
		}

		if (v == exitButton) {
			thisDialog.cancel();
		}

		if (v == downloadButton) {
			// A download goes to a new file in AppConfig.imageFolder, named by the current time in
			// milliseconds with a .png suffix.
			String saveTo = AppConfig.imageFolder + "/" + System.currentTimeMillis() + ".png";

			CoverDownloadDialog d = new CoverDownloadDialog(getContext(),
					new CoverDownloadDialog.ImageFileListener() {

						@Override
						public void onGetImageFile(String saveTo, Drawable drawable) {
							// A missing image or a failed save leaves the dialog open and reports
							// nothing.
							if (drawable == null)
								return;
							if (!FileUtils2.saveDrawable(drawable, saveTo))
								return;

							saveListener.onGetImageFile(saveTo, folderPath);
							imagePicked = true;
							thisDialog.dismiss();
						}
					}, saveTo, "背景图片", 1, false);
			d.show();
		}

		if (v == albumButton) {
			String saveTo = AppConfig.imageFolder + "/" + System.currentTimeMillis() + ".png";

			SelectImageAct.selectImage(getContext(), saveTo, new DensityUtil.FileResultOK() {

				@Override
				public boolean isResultOk(String filename) {
					// An empty result is ignored; otherwise the chosen file is reported and the
					// dialog closes.
					if (FileUtils2.isNull(filename))
						return false;
					
					saveListener.onGetImageFile(filename, folderPath);
					imagePicked = true;
					thisDialog.dismiss();
					return false;
				}
			});

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AppConfig.setDialogSize(this.getWindow(), 0.75f, true);
		initViews();
	}

	/**
	 * Thumbnails keyed by the item object, so each item is decoded once and scrolling back reuses
	 * its drawable.
	 */
	HashMap<AppConfig.ImageItem, Drawable> drawableCache = new HashMap<AppConfig.ImageItem, Drawable>();

	public interface OnImageFileListener {
		public void onGetImageFile(String filename, String folderPath);
	}

	public class ImageGridAdapter extends BaseAdapter {

		private Context context;

		public ImageGridAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			LinearLayout layout = null;
			TextView tv = null;
			// A new cell is a LinearLayout of rowHeight holding one centred TextView tagged 1; a
			// recycled cell finds that TextView again by the tag.
			if (contentView == null) {
				layout = new LinearLayout(ImageBrowserDialog.this.context);
				layout.setBackgroundResource(R.drawable.my_list_selector);
				layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
				int p = AppConfig.dpToPx(2);
				layout.setPadding(p, p, p, p);
				tv = new TextView(context);
				tv.setTextSize(12);
				tv.setTextColor(0xFFDDDDDD);
				float r = AppConfig.dpToPxF(1);
				tv.setShadowLayer(r, AppConfig.dpToPxF(0.5f), r, 0xff111111);
				tv.setTag(1);
				tv.setGravity(Gravity.CENTER);
				layout.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			} else {
				layout = (LinearLayout) contentView;
				tv = (TextView) layout.findViewWithTag(1);
			}

			// Errors while binding are caught so the cell is still returned: an OutOfMemoryError
			// is dropped without a log, and other exceptions are logged.
			try {
				final AppConfig.ImageItem item = images.get(position);
				if (item.type == 0) {
					// Only folder items show their file name as a caption.
					tv.setText(FileUtils2.getFileName(item.path));
				} else
					tv.setText("");

				if (drawableCache.containsKey(item)) {
					if (tileDisplay) {
						AppConfig.setTiledBackground(tv, drawableCache.get(item));
					} else {
						tv.setBackgroundDrawable(drawableCache.get(item));
					}

				} else {
					Drawable drawable;

					if (item.type == 0) {
						drawable = FileUtils2.getThumbDrawable(
								ImageBrowserDialog.this.getContext(),
								item.path, columnWidth);
					} else {
						// In this branch the type is never 0, so thumbSize applies only when
						// tileDisplay is set; otherwise 0 is passed.
						int thumbSize2 = item.type == 0 || tileDisplay ? thumbSize : 0;
						drawable = AppConfig.getImageDrawable(item, thumbSize2, 0);
					}

					drawableCache.put(item, drawable);

					if (tileDisplay) {
						AppConfig.setTiledBackground(tv, drawable);
					} else {
						tv.setBackgroundDrawable(drawable);
					}
				}
			} catch (OutOfMemoryError e) {

			} catch (Exception e) {
				AppConfig.logError(e);
			}

			return layout;
		}

	}
}
