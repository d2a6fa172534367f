/*
 * Shows the archive as a grid of document covers, each marked by its download state, and lets the
 * user download, update, open or delete documents. When app initialisation reports back through
 * the event bus, loadDocs builds a fresh adapter from the archive. Each cell's DocItemHolder binds
 * one document, requests its thumbnail and, while a download is pending or running, listens to its
 * progress. Taps act on the download state, a long tap on a downloaded document opens it with
 * chosen zoom settings, and EditController switches the grid into a selection mode whose confirmed
 * delete ends with the progress dialog's dismissal reloading the grid.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.DocumentBackgroundTask;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.AppInfo;
import com.obnomex.p4p.model.ArchivedDocument;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdf.PdfIntentExtras;
import com.obnomex.util.FormatUtil;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDownload;
import com.obnomex.util.zip.download.ZipProgressListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbCache;
import com.obnomex.util.thumbs.ThumbListener;

import de.berlinerzeitung.areader.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the listener for grid taps, long taps, the delete dialog's dismissal and bus events, so
 * all of these are routed through this one instance.
 */
public class ArchiveFragment extends P4PFragment implements App.InitListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,DialogInterface.OnDismissListener,EventListener{
	GridView mGrid;
	String mItemDescTemplate = null;
	/**
	 * Day.month.four-digit-year format, used by bindDoc for the release date line.
	 */
	private static DateFormat mItemDescSdf = new SimpleDateFormat("dd.MM.yyyy");
	DocGridAdapter mGridAdapter;
	List<ArchivedDocument> mDocs;
	View mEditButton;
	View mEditCancelButton;
	View mEditConfirmButton;
	EditController mEditCtrl;
	ProgressDialog mDeleteProgressDialog;
	/**
	 * Set by a long tap on a downloaded document and read later by mOpenDialogClick when the open
	 * dialog's button is pressed.
	 */
	Issue mDocToOpenWithParams = null;
	/**
	 * Zoom flags for the long-tap open dialog: seeded from the publication's PDF settings, then
	 * changed by mOpenOptsClickListener before mOpenDialogClick passes them on.
	 */
	boolean
	pdfPortrait50zoom,
	pdfLandscape50zoom;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the host activity with App as soon as the fragment is created.
		App.get().mainActivityOnCreate(getP4PActivity());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the delete progress dialog has this listener, so the grid is reloaded each time a
		// delete run ends.
		loadDocs();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.pdftest_act_archive,container, false);
		mItemDescTemplate = "%1$s / %2$s";
		mGrid = (GridView)view.findViewById(R.id.archGridView);
		mGrid.setOnItemClickListener(this);
		mGrid.setOnItemLongClickListener(this);
		
		mEditButton = view.findViewById(R.id.archEditBtn);
		mEditCancelButton = view.findViewById(R.id.archEditCancelBtn);
		mEditConfirmButton = view.findViewById(R.id.archEditConfirmBtn);
		
		// Confirm and cancel are visible only in edit mode; the edit button is visible only
		// outside it.
		View[] editButtons = {mEditConfirmButton,mEditCancelButton};
		View[] editAnchorButtons = {mEditButton};
		
		mDeleteProgressDialog= new ProgressDialog(getActivity());
		mDeleteProgressDialog.setIndeterminate(true);
		// Not cancelable, so only code can dismiss it, and the reload in onDismiss runs after the
		// delete rather than on a back press.
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(getText(R.string.deleteProgressText));
		mDeleteProgressDialog.setOnDismissListener(this);
		
		// Built here because EditController creates its confirm dialog from getActivity() and
		// needs the buttons just found in the layout.
		mEditCtrl = new EditController(mEditButton, mEditCancelButton, mEditConfirmButton, editButtons, editAnchorButtons, getText(R.string.deleteComfirmText),mDeleteProgressDialog);

		return view;
	}

	/**
	 * Per-cell view holder stored as the cell's tag. Because cells are recycled, the thumbnail and
	 * download callbacks compare their source with the current thumbRequest or zipDirRequest and
	 * drop results meant for a document the cell no longer shows.
	 */
	class DocItemHolder implements ThumbListener,ZipProgressListener{
		TextView detailsText;
		TextView progressText;
		ProgressBar progressBar;
		View overlay;
		ImageView coverImage;
		ImageView deleteMarkImage;
		Thumb thumbRequest;
		ZipDir zipDirRequest;
		ArchivedDocument doc;
		View coverContainer;
		View newLabel;
		View updateLabel;
		
		DocItemHolder(View view){
			coverImage = (ImageView)view.findViewById(R.id.archItemCoverImageView);
			deleteMarkImage = (ImageView)view.findViewById(R.id.archItemDelMarkImageView);
			progressText = (TextView)view.findViewById(R.id.archItemProgressText);
			detailsText = (TextView)view.findViewById(R.id.archItemDetailsTextView);
			overlay = view.findViewById(R.id.archItemOverlay);
			newLabel = view.findViewById(R.id.archItemNewLabel);
			updateLabel = view.findViewById(R.id.archItemUpdateLabel);
			progressBar= (ProgressBar)view.findViewById(R.id.archItemProgressBar);
			coverContainer = view.findViewById(R.id.coverContainer);
		}
		@Override
		public void onDownloadProgress(final ZipDownload zipDownload, final int progress, final int progressMax) {
			// Progress work is posted to the UI thread so the views are only touched there.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Identity check against the holder's current zip dir; progress of a download
					// this cell no longer shows is ignored.
					if(zipDownload.getZipDir() == zipDirRequest){
						// Below the maximum only the text changes, e.g. 40 of 100; at the maximum
						// the cell switches to its on-device look, keeping the overlay if edit
						// mode is on.
						if(progress < progressMax){
							progressText.setText(FormatUtil.formatProgress(progress,progressMax));
							progressText.invalidate();
						}else{
							progressText.setVisibility(View.INVISIBLE);
							if(!mEditCtrl.isEditing()){
								overlay.setVisibility(View.INVISIBLE);
							}
							coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
							overlay.postInvalidate();
						}
						// The bar is set from the download's own values rather than the callback
						// arguments.
						progressBar.setMax(zipDownload.getProgressMax());
						progressBar.setProgress(zipDownload.getProgress());
						progressBar.invalidate();
					}
				}
			});
		}

		@Override
		public void onDownloadStopped(final ZipDownload zipDownload, int reason) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A stopped download returns the cell to its not-on-device look, and every
					// visible cell is rebound from its actual state.
					if(zipDownload.getZipDir() == zipDirRequest){
						progressText.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						newLabel.setVisibility(View.VISIBLE);
						mGrid.invalidateViews();
					}
				}
			});
		}

		/**
		 * Fills the details text as title, a line break, then release date and file size, shows
		 * the cached cover, and sets labels, overlay, progress and delete mark from the zip dir
		 * state and edit mode.
		 */
		void bindDoc(ArchivedDocument doc){
			
			this.doc = doc;
			detailsText.setText(
					this.doc.getPublication().getTitle() + "\n" +
					mItemDescSdf.format(this.doc.getReleaseDate()) +
					" / " + FormatUtil.formatSize(doc.getFileSize()));
			// The document's last-modified time in milliseconds goes along with the cover URL, and
			// the holder is the listener that thumbAvailable serves.
			thumbRequest = ThumbCache.getInstance().getThumb(this.doc.getCoverUrl(false),Long.toString(this.doc.getLastModified().getTime()), this);
			Bitmap thumb = thumbRequest.getBitmap();
			// A thumbnail not yet loaded gives null; setting null clears the cover a recycled cell
			// still shows.
			if(thumb == null){
				coverImage.setImageBitmap(null);
			}else{
				coverImage.setImageBitmap(thumb);
			}
			zipDirRequest = App.get().getZipDirForDoc(this.doc);
			// Hidden by default; only a downloaded document with an update shows it again.
			updateLabel.setVisibility(View.INVISIBLE);
			// 0: not on device, 1 and 2: download pending or running, 3: on device
			switch (zipDirRequest.getState()) {
			case 0:
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				newLabel.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.INVISIBLE);
				deleteMarkImage.setVisibility(View.INVISIBLE);
				break;
			case 1:
			case 2:
				// The holder becomes the download's listener, so progress for this document
				// reaches this cell.
				ZipDownload zipDownload = zipDirRequest.getDownload(true);
				zipDownload.setListener(this);
				newLabel.setVisibility(View.INVISIBLE);
				progressText.setText(FormatUtil.formatProgress(zipDownload.getProgress(),zipDownload.getProgressMax()));
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.VISIBLE);
				// The delete mark's enabled state shows whether the document is selected for
				// deletion.
				if(mEditCtrl.isEditing()){
					deleteMarkImage.setVisibility(View.VISIBLE);
					deleteMarkImage.setEnabled(mEditCtrl.isSelected(this.doc));
				}else{
					deleteMarkImage.setVisibility(View.INVISIBLE);
				}
				break;
			case 3:
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				if(this.doc.hasUpdate()){
					newLabel.setVisibility(View.INVISIBLE);
					updateLabel.setVisibility(View.VISIBLE);
					overlay.setVisibility(View.VISIBLE);
					coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
				}else{
					newLabel.setVisibility(View.INVISIBLE);
					overlay.setVisibility(View.INVISIBLE);
					coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
				}
				
				if(mEditCtrl.isEditing()){
					deleteMarkImage.setVisibility(View.VISIBLE);
					deleteMarkImage.setEnabled(mEditCtrl.isSelected(this.doc));
				}else{
					deleteMarkImage.setVisibility(View.INVISIBLE);
				}
				// Returns early so the background chosen in this branch is not replaced by the
				// plain one below; unknown states also return, leaving views as they were.
				return;
			default:
				return;
			}
			// Reached only for states 0, 1 and 2, which all use the plain background.
			coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
			
		}
		@Override
		public boolean thumbAvailable(Thumb thumb) {
			// Returns true only for the thumbnail this cell is still waiting for; a stale one from
			// before recycling gives false.
			if(thumb == thumbRequest){
				Bitmap bmp = thumbRequest.getBitmap();
				if(bmp != null){
					coverImage.setImageBitmap(bmp);
				}
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Adapter over the archived documents. Position 0 has its own view kept for the adapter's
	 * life; other positions reuse convertView.
	 */
	class DocGridAdapter extends BaseAdapter{
		private List<ArchivedDocument> docs;
		private View headerView;
		public DocGridAdapter(List<ArchivedDocument> docs){
			this.docs = docs;
		}
		@Override
		public int getCount() {
			return docs.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are never fetched through the adapter; click handlers read the document from
			// the view's holder tag.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView ;
			if(position == 0){
				if(headerView == null){
					headerView = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_arch_magitem, parent,false);
					DocItemHolder holder = new DocItemHolder(headerView);
					headerView.setTag(holder);
				}
				retView = headerView;
				((DocItemHolder)retView.getTag()).bindDoc(docs.get(position));
			}else{
				// The position-0 view is never reused for another position, or it would be rebound
				// to a second document.
				if(convertView == null || convertView == headerView){
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_arch_magitem, parent,false);
					convertView.setTag(new DocItemHolder(convertView));
				}
				((DocItemHolder)convertView.getTag()).bindDoc(docs.get(position));
				retView = convertView;
			}
			
			return retView;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every cell view carries a DocItemHolder tag, set in getView.
		DocItemHolder holder = (DocItemHolder)view.getTag();
		if(mEditCtrl.isEditing()){
			// In edit mode only documents that are pending, downloading or on the device can be
			// selected.
			if(holder.zipDirRequest.getState() != 0){
				mEditCtrl.toggleSelection(holder.doc);
			}
		}else{
			switch (holder.zipDirRequest.getState()) {
			case 0:
				Log.i("PDF_DOWNLOAD", holder.zipDirRequest.getUrl());
				App.get().downloadDoc(holder.doc);
				break;
			case 1:
			case 2:
				// Taps on pending or running downloads do nothing.
				break;
			case 3:
				// Without an update the document opens with its publication's zoom settings; with
				// one, the archive prepares the update, the zip dir is reset and the document is
				// downloaded again.
				if(!holder.doc.hasUpdate()){
					PdfIntentExtras.Opener pio = ((PdfTestActivity)getActivity()).preparePdfOpener(holder.doc, 0, false);
					pio.setPortrait50Zoom(holder.doc.getPublication().getPdfSettings().isPortrait50Zoom());
					pio.setLandscape50Zoom(holder.doc.getPublication().getPdfSettings().isLandscape50Zoom());
					pio.launch();
				}else{
					App.get().archive().prepareUpdate(holder.doc);
					holder.zipDirRequest.reset();
					App.get().downloadDoc(holder.doc);
				}

				break;
			}
		}
		// Rebinds every visible cell so the changed state or selection shows at once.
		mGrid.invalidateViews();
	}
	

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long taps are not consumed in edit mode.
		if(mEditCtrl.isEditing()){
			return false;
		}
		DocItemHolder holder = (DocItemHolder)view.getTag();
		// Only documents already on the device (state 3) get the open-options dialog.
		if(holder.zipDirRequest.getState() == 3){

			mDocToOpenWithParams = holder.doc;
			pdfPortrait50zoom = mDocToOpenWithParams.getPublication().getPdfSettings().isPortrait50Zoom();
			pdfLandscape50zoom = mDocToOpenWithParams.getPublication().getPdfSettings().isLandscape50Zoom();

			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			// Item order fixes the indices used by mOpenOptsClickListener: 0 is portrait, 1 is
			// landscape.
			ad.setMultiChoiceItems(new CharSequence[]{"pdfPortrait50zoom","pdfLandscape50zoom"},new boolean[]{pdfPortrait50zoom,pdfLandscape50zoom}, mOpenOptsClickListener);
			ad.setPositiveButton("Open", mOpenDialogClick);
			ad.create().show();
			
			// Consumes the long tap once the dialog is shown.
			return true;
		}else{
			return false;
		}
	}
	
	DialogInterface.OnClickListener mOpenDialogClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PdfIntentExtras.Opener pio = ((PdfTestActivity)getActivity()).preparePdfOpener(mDocToOpenWithParams, 0, false);
			pio.setPortrait50Zoom(pdfPortrait50zoom);
			pio.setLandscape50Zoom(pdfLandscape50zoom);
			pio.launch();
			
		}
	};
	DialogInterface.OnMultiChoiceClickListener mOpenOptsClickListener = new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			switch (which) {
			case 0:
				pdfPortrait50zoom = isChecked;
				break;
			case 1:
				pdfLandscape50zoom = isChecked;
				break;
			}
		}
	};
	
	/**
	 * Fetches the documents of the current archive group and sets a new adapter, so every cell is
	 * rebuilt with new holders.
	 */
	protected void loadDocs() {
		mDocs = App.get().archive().getDocs(App.get().getState().getArchiveGroup(),false,App.get().abo());
		mGridAdapter = new DocGridAdapter(mDocs);
		mGrid.setAdapter(mGridAdapter);
	}

	/**
	 * Hides the blocking dialog first, then branches on the status code: 100 shows the forced
	 * update dialog, -1 and -1000 show errors whose OK or cancel finishes the activity, and any
	 * other code loads the documents.
	 */
	@Override
	public void onApplicationInitDone(AppState state) {
		((PdfTestActivity)getActivity()).hideBlockingProgressDialog();
		if(state.getStatusCode() == 100){
			AppInfo appCfg = state.getConfig();
			((PdfTestActivity)getActivity()).launchForcedUpdateDialog(null, appCfg.getForcedUpdateMessage(), appCfg.getForcedUpdateUrl());
		} else if(state.getStatusCode() == -1){
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setMessage(getText(R.string.networkError).toString());
			ad.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			ad.create().show();
		} else if(state.getStatusCode() == -1000) {
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setMessage(R.string.appLoadingError);
			ad.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			ad.create().show();
		}else{
			loadDocs();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered before initApp is called; uiEvent then hands the init result to
		// onApplicationInitDone.
		EventBus.register("evAppInitDone", this);
		boolean initandwait = App.get().initApp(false);
		// When initApp asks to wait, the archive is refreshed if present and a blocking dialog
		// stays up until onApplicationInitDone hides it.
		if(initandwait){
			if(App.get().archive() != null) App.get().archive().refresh();
			((PdfTestActivity)getActivity()).showBlockingProgressDialog();
		}
	}
	
	public void refreshContent(View view){
		App app = App.get();
		// Invalidates the stored state and passes true to initApp, unlike onResume, so the app is
		// initialised again.
		app.getState().invalidate();
		boolean initandwait = app.initApp(true);
		if(initandwait){
			app.archive().refresh();
			((PdfTestActivity)getActivity()).showBlockingProgressDialog();
		}
	}
	
	@Override
	public boolean uiEvent(String evId, Object o) {
		// Events are ignored while the fragment is not attached, since the handlers need
		// getActivity().
		if(!isAdded()) return false;
		if(evId.equals("evAppInitDone")){
			onApplicationInitDone((AppState)o);
			return isAdded();
		}else{
			return false;
		}
	}

	/**
	 * Holds edit mode and the set of documents selected for deletion, swaps the normal and edit
	 * buttons, and runs the confirmed delete.
	 */
	class EditController implements View.OnClickListener,DialogInterface.OnClickListener{
		private boolean editMode= false;
		private HashSet<Issue> selectedDocs = new HashSet<Issue>(); 
		private View[] editViews;
		private View[] normalViews;
		private View cancelButton;
		private View confirmButton;
		private View editButton;
		private AlertDialog confirmDialog;
		private ProgressDialog deleteProgressDialog;
		
		public EditController(
				View editButton,
				View cancelButton,
				View confirmButton,
				View[] editButtons,
				View[] editAnchorButtons,
				CharSequence confirmDialogMessage,
				ProgressDialog deleteProgressDialog){
			this.editButton = editButton;
			this.editButton.setOnClickListener(this);
			this.cancelButton = cancelButton;
			this.cancelButton.setOnClickListener(this);
			this.confirmButton = confirmButton;
			this.confirmButton.setOnClickListener(this);
			this.normalViews = editAnchorButtons;
			this.editViews = editButtons;
			confirmDialog = new AlertDialog.Builder(getActivity()).setMessage(confirmDialogMessage)
						.setPositiveButton(R.string.yes,this)
						.setNegativeButton(R.string.no, this)
						.create();
			
			this.deleteProgressDialog = deleteProgressDialog;
		}
		
		public boolean isEditing(){
			return editMode;
		}
		
		public boolean isSelected(Object key){
			return selectedDocs.contains(key);
		}
		
		/**
		 * Returns true when the document is now selected; the confirm button is enabled only while
		 * at least one document is selected.
		 */
		public boolean toggleSelection(Issue doc){
			if(selectedDocs.remove(doc)){
				if(selectedDocs.size() == 0){
					confirmButton.setEnabled(false);
					confirmButton.postInvalidate();
				}
				return false;
			}else{
				selectedDocs.add(doc);
				confirmButton.setEnabled(true);
				confirmButton.postInvalidate();
				return true;
			}
		}
		
		@Override
		public void onClick(View v) {
			if(v == editButton){
				for(int i =0;i< normalViews.length;i++){
					normalViews[i].setVisibility(View.GONE);
				}
				for(int i =0;i< editViews.length;i++){
					editViews[i].setVisibility(View.VISIBLE);
				}
				// Starts disabled because the selection is empty on entering edit mode.
				confirmButton.setEnabled(false);
				editMode = true;
				mGrid.invalidateViews();
			}else if(v == cancelButton){
				for(int i =0;i< editViews.length;i++){
					editViews[i].setVisibility(View.GONE);
				}
				for(int i =0;i< normalViews.length;i++){
					normalViews[i].setVisibility(View.VISIBLE);
				}
				editMode = false;
				mGrid.invalidateViews();
				// Cancel leaves edit mode and empties the selection.
				selectedDocs.clear();
			}else if(v == confirmButton){
				confirmDialog.show();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which==DialogInterface.BUTTON_POSITIVE){
				if(selectedDocs.size() > 0){
					new DocumentBackgroundTask(selectedDocs,deleteProgressDialog).execute((Void)null);
				}
				this.onClick(cancelButton);
			}
		}
	
	}
}
