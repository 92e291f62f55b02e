/*
 * Builds or edits one board post and sends it with a chain of web calls. The views are the draft:
 * picture and movie tiles, link rows and vote option inputs each hold their own map, and saving
 * reads those maps back in order. Movies have no list of their own; the movie tiles are redrawn
 * from the YouTube adapter's selected rows each time the selection changes. Saving runs
 * saveAction, then uploadNext once per new picture, each resumed from webResultCallback, and
 * saveBoard last. A Drive link goes through the menu, connect, onConnected, the picker,
 * onActivityResult and an async metadata lookup before a row appears.
 */
package com.sky.and.mania.acts.board;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.util.YoutubeMovAdapter;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;

/**
 * Writes a new post (extra BRD_KND_CD) or edits one (extra "board", the whole post from
 * BoardView): text, pictures, YouTube movies, Google Drive links and an optional vote. Saving
 * uploads each new picture with uploadBrdImg, sends the post with saveBoard and closes with
 * RESULT_OK.
 */
public class BoardForm extends CommonActivity implements MenuDialogCallback, GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Menu ids come back as forwhat in menuDialogCallback; the REQ_ACT codes tell the results
	 * apart in onActivityResult.
	 */
	private static final int MENU_WHAT_IMG = 70001;
	private static final int MENU_WHAT_LINK = 70002;
	private static final int REQ_ACT_GALLERY = 45456;
	private static final int REQ_ACT_CAMERA = 45457;
	private static final int REQ_ACT_GD_LINK = 45462;
	/**
	 * Kept in googleForWhat to say whether the Drive pick was a file or a folder.
	 */
	private static final int GD_WHAT_LINK_FILE = 2;
	private static final int GD_WHAT_LINK_FOLDER = 3;

	private GoogleApiClient googleApiClient = null;
	/**
	 * Set when a link menu item is chosen and read later in onConnected and in the metadata
	 * callback, so it must outlive the Drive round trip.
	 */
	private int googleForWhat = 0;

	/** The post being edited; empty for a new one. */
	private SkyDataMap board = new SkyDataMap();
	/** The picture whose upload is running. */
	private SkyDataMap upmda = null;
	/**
	 * Holds my YouTube rows; the rows with SEL_YN "Y" and an ORD are the movies of the post.
	 */
	private YoutubeMovAdapter movadt = null;
	/**
	 * Fixed tile width in pixels, shared by picture and movie tiles.
	 */
	private int tileWidth = 0;

	private EditText etCnt = null;
	private EditText etSuvCnt = null;
	private LinearLayout lstImage = null;
	private LinearLayout lstMov = null;
	private LinearLayout lstLink = null;
	private LinearLayout lstSuvExm = null;
	private CheckBox cbSuv = null;
	private CheckBox cbSuvFrd = null;
	private CheckBox cbSuvDup = null;
	private View laySuv = null;
	private View layYoutube = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpLayout();
		// Present only when editing; a new post keeps board empty, so saveBoard sends BRD_KND_CD
		// instead of BRD_SEQ.
		String tstr = getIntent().getStringExtra("board");
		if(tstr != null) {
			board.parseFromTransSt(tstr);
			setUpData();
		}
		// Requested for new and edited posts alike; the answer is merged with any selection
		// already made, in webResultCallback.
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getYoutubeList", doc.git().getBaseParam(), false);
	}

	private void setUpLayout() {
		setContentView(R.layout.act_board_form);
		etCnt = (EditText)findViewById(R.id.etCnt);
		etSuvCnt = (EditText)findViewById(R.id.etSuvCnt);
		lstImage = (LinearLayout)findViewById(R.id.lstImage);
		lstMov = (LinearLayout)findViewById(R.id.lstMov);
		lstLink = (LinearLayout)findViewById(R.id.lstLink);
		lstSuvExm = (LinearLayout)findViewById(R.id.lstSuvExm);
		cbSuv = (CheckBox)findViewById(R.id.cbSuv);
		cbSuvFrd = (CheckBox)findViewById(R.id.cbSuvFrd);
		cbSuvDup = (CheckBox)findViewById(R.id.cbSuvDup);
		laySuv = findViewById(R.id.laySuv);
		layYoutube = findViewById(R.id.layYoutube);

		// This activity is the listener for every button; onClick tells them apart by view id.
		int[] butids = {R.id.hdrLeft, R.id.hdrRight, R.id.butImg, R.id.butMov, R.id.butLink, R.id.cbSuv, R.id.butAddExm, R.id.butYoutubeOk};
		for(int i=0;i<butids.length;i++) findViewById(butids[i]).setOnClickListener(this);

		movadt = new YoutubeMovAdapter(this);
		movadt.setOnSkyListener(this);
		((ListView)findViewById(R.id.lstYoutube)).setAdapter(movadt);

		// 160dp converted to pixels, e.g. 160 * 2.0 = 320 on a density 2.0 screen.
		tileWidth = (int)(160 * getResources().getDisplayMetrics().density);
		// A new vote starts with two empty options.
		addExm(null);
		addExm(null);
	}

	/**
	 * Shows the edited post: text, media, links and vote. Its movies are the selected rows of the
	 * movie list until the YouTube list arrives.
	 */
	private void setUpData() {
		((TextView)findViewById(R.id.hdrTitle)).setText("글 수정");
		etCnt.setText(board.getAsString("CNT"));

		// Media are split by MDA_KND_CD: pictures become tiles, links rows, and movies selected
		// adapter rows.
		SkyDataList mdas = board.getAsSkyList("MDAS");
		SkyDataList movs = new SkyDataList();
		for(int i=0;i<mdas.size();i++) {
			SkyDataMap mda = mdas.get(i);
			if(mda.isEqual("MDA_KND_CD", "IMG")) {
				lstImage.addView(newTile(mda));
			}else if(mda.isEqual("MDA_KND_CD", "LNK")) {
				addLink(mda);
			}else if(mda.isEqual("MDA_KND_CD", "MOV")) {
				SkyDataMap one = new SkyDataMap();
				one.put("id", mda.getAsString("MOV_ID"));
				one.put("MDA_SEQ", mda.getAsString("MDA_SEQ"));
				one.put("SEL_YN", "Y");
				// Movies get ORD 1, 2, 3 in the order the post lists them.
				one.put("ORD", movs.size() + 1);
				movs.add(one);
			}
		}
		// The movie tiles are drawn from this selection, not from the post's media directly.
		movadt.setList(movs);
		setMovTiles();

		if(board.isEqual("SUV_YN", "Y")) {
			SkyDataMap votedata = board.getAsSkyMap("VOTE_DATA");
			cbSuv.setChecked(true);
			laySuv.setVisibility(View.VISIBLE);
			etSuvCnt.setText(votedata.getAsString("SUV_CNT"));
			cbSuvFrd.setChecked(votedata.isEqual("SUV_TAR_CD", "FRD"));
			cbSuvDup.setChecked(votedata.isEqual("SUV_DUP_YN", "Y"));
			// Drops the two empty options setUpLayout added, so only the vote's own options show.
			lstSuvExm.removeAllViews();
			SkyDataList exms = votedata.getAsSkyList("SUV_LST");
			for(int i=0;i<exms.size();i++) addExm(exms.get(i));
		}
	}

	/**
	 * A tile with a remove button; pictures and movies share it.
	 */
	private BoardOneMda newTile(SkyDataMap mda) {
		// android's delete icon is the overlay button; its tap comes back to OnSkyEvent as
		// R.id.ivButton.
		BoardOneMda oi = new BoardOneMda(mda, android.R.drawable.ic_delete, 16, 9, this);
		oi.setOnSkyListener(this);
		oi.setLayoutParams(new LinearLayout.LayoutParams(tileWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		return oi;
	}

	/**
	 * A local picture has no MDA_SEQ, which is how uploadNext knows it still has to be sent.
	 */
	private void addLocalImg(String id, String path) {
		SkyDataMap mda = new SkyDataMap();
		mda.put("MDA_KND_CD", "IMG");
		mda.put("ID", id);
		mda.put("PATH", path);
		lstImage.addView(newTile(mda));
	}

	/**
	 * Used for links of an edited post and for new Drive picks alike.
	 */
	private void addLink(SkyDataMap link) {
		BoardOneLink oi = new BoardOneLink(link, android.R.drawable.ic_delete, this);
		oi.setOnSkyListener(this);
		oi.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lstLink.addView(oi);
	}

	/**
	 * One vote option input; an option of the edited vote keeps its map (SUV_EXM_SEQ) as tag.
	 */
	private void addExm(SkyDataMap exm) {
		// Every input, filled or not, stays in lstSuvExm; getExms filters the blank ones when
		// saving.
		EditText et = new EditText(this);
		et.setSingleLine();
		et.setHint(R.string.bf_suv_exm_hint);
		if(exm != null) {
			et.setText(exm.getAsString("CNT"));
			// The tag lets getExms send SUV_EXM_SEQ back for an option of an edited vote; new
			// inputs have no tag.
			et.setTag(exm);
		}
		lstSuvExm.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The filled options in order; empty inputs are left out.
	 */
	private SkyDataList getExms() {
		SkyDataList exms = new SkyDataList();
		for(int i=0;i<lstSuvExm.getChildCount();i++) {
			EditText et = (EditText)lstSuvExm.getChildAt(i);
			// Inputs that are blank per Util.checkSt are skipped, so the option count can be lower
			// than the number of inputs.
			if(!Util.checkSt(et.getText().toString())) continue;
			SkyDataMap exm = new SkyDataMap();
			if(et.getTag() != null) exm.put("SUV_EXM_SEQ", ((SkyDataMap)et.getTag()).getAsString("SUV_EXM_SEQ"));
			exm.put("CNT", et.getText().toString());
			exms.add(exm);
		}
		return exms;
	}

	/**
	 * Redraws the movie tiles from the selected rows, in their order. A movie of the edited post
	 * keeps its MDA_SEQ.
	 */
	private void setMovTiles() {
		// Rebuilt from scratch on every change, so the tile order always follows the adapter's
		// selection.
		lstMov.removeAllViews();
		SkyDataList sel = movadt.getSelected();
		for(int i=0;i<sel.size();i++) {
			SkyDataMap mov = new SkyDataMap();
			mov.put("MDA_KND_CD", "MOV");
			mov.put("MOV_ID", sel.get(i).getAsString("id"));
			// Null for a movie selected in this session; SkyDataMap leaves null values out when
			// sent.
			mov.put("MDA_SEQ", sel.get(i).getAsString("MDA_SEQ"));
			lstMov.addView(newTile(mov));
		}
	}

	/**
	 * Selects a movie as the last one, or drops it and closes the gap in the order.
	 */
	private void toggleMov(SkyDataMap row) {
		// Deselecting removes ORD before genOrd runs; selecting stores genOrd's result as the
		// row's ORD before marking it selected.
		if(row.isEqual("SEL_YN", "Y")) {
			row.put("SEL_YN", "N");
			row.remove("ORD");
			movadt.genOrd();
		}else {
			row.put("ORD", movadt.genOrd());
			row.put("SEL_YN", "Y");
		}
		// Both the list rows and the tile strip are refreshed after each toggle.
		movadt.notifyDataSetChanged();
		setMovTiles();
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void doResume() {
	}

	@Override
	public void doPause() {
	}

	@Override
	public void onBackPressed() {
		// Back closes the movie list first.
		if(layYoutube.getVisibility() == View.VISIBLE) {
			layYoutube.setVisibility(View.GONE);
		}else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		int tid = v.getId();
		if(tid == R.id.hdrLeft) {
			finish();
		}else if(tid == R.id.hdrRight) {
			// Saving starts with checks, then the upload chain.
			saveAction();
		}else if(tid == R.id.butImg) {
			SkyDataList menulist = new SkyDataList();
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_camera));
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_gallery));
			// The chosen item's string id comes back as resultIdx in menuDialogCallback.
			new MenuDialog(this, MENU_WHAT_IMG, menulist, null);
		}else if(tid == R.id.butLink) {
			SkyDataList menulist = new SkyDataList();
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_google_pick_file));
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_google_pick_folder));
			new MenuDialog(this, MENU_WHAT_LINK, menulist, null);
		}else if(tid == R.id.butMov) {
			layYoutube.setVisibility(View.VISIBLE);
		}else if(tid == R.id.butYoutubeOk) {
			layYoutube.setVisibility(View.GONE);
		}else if(tid == R.id.cbSuv) {
			// Only shows or hides the vote inputs; their contents stay and are sent only while the
			// box is checked.
			laySuv.setVisibility(cbSuv.isChecked() ? View.VISIBLE : View.GONE);
		}else if(tid == R.id.butAddExm) {
			addExm(null);
		}
	}

	private void saveAction() {
		// With a vote, the question and at least two filled options are needed, e.g. three inputs
		// with one blank count 2 and pass; the post text may then be empty.
		if(cbSuv.isChecked()) {
			if(!Util.checkSt(etSuvCnt.getText().toString())) {
				Util.toastShort("투표 내용을 입력하세요.");
				return;
			}
			if(getExms().size() < 2) {
				Util.toastShort("투표 항목을 2개 이상 입력하세요.");
				return;
			}
		}else if(!Util.checkSt(etCnt.getText().toString())
				&& lstImage.getChildCount() + lstMov.getChildCount() + lstLink.getChildCount() == 0) {
			Util.toastShort("내용이 작성되지 않았습니다.");
			return;
		}
		uploadNext();
	}

	/**
	 * Uploads the first picture that has no MDA_SEQ yet, one file per call; with none left, saves
	 * the post.
	 */
	private void uploadNext() {
		// Each call scans from the first tile and skips pictures that already have MDA_SEQ, so
		// three new pictures mean three uploads and then saveBoard.
		for(int i=0;i<lstImage.getChildCount();i++) {
			SkyDataMap mda = ((BoardOneMda)lstImage.getChildAt(i)).getData();
			if(!mda.checkSt("MDA_SEQ")) {
				// Every upload reuses the same send file, which works because only one upload runs
				// at a time.
				File tofile = Util.generateImageFileForSend(new File(mda.getAsString("PATH")), Util.getSendTmpFile(this));
				// A picture that can't be read stops the save; nothing is sent.
				if(tofile == null) {
					Util.toastShort("이미지 파일을 읽을 수 없습니다.");
					return;
				}
				// Remembered so webResultCallback can write the returned MDA_SEQ onto this
				// picture.
				upmda = mda;
				SkyWebServiceCaller.webServiceAction(this, "maniam", "uploadBrdImg", doc.git().getBaseParam(), tofile, true);
				return;
			}
		}
		saveBoard();
	}

	/**
	 * Sends the post: media in order (pictures, movies, links), the vote, and BRD_SEQ when editing.
	 */
	private void saveBoard() {
		SkyDataMap wparam = doc.git().getBaseParam();
		// An existing BRD_SEQ marks an edit; otherwise the kind comes from the intent.
		if(board.checkSt("BRD_SEQ")) {
			wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
		}else {
			wparam.put("BRD_KND_CD", getIntent().getStringExtra("BRD_KND_CD"));
		}
		wparam.put("CNT", etCnt.getText().toString());

		SkyDataList mdas = new SkyDataList();
		// The tile maps are sent as they are, so uploaded pictures carry the MDA_SEQ from
		// uploadBrdImg.
		for(int i=0;i<lstImage.getChildCount();i++) mdas.add(((BoardOneMda)lstImage.getChildAt(i)).getData());
		for(int i=0;i<lstMov.getChildCount();i++) mdas.add(((BoardOneMda)lstMov.getChildAt(i)).getData());
		for(int i=0;i<lstLink.getChildCount();i++) mdas.add(((BoardOneLink)lstLink.getChildAt(i)).getData());
		wparam.put("MDAS", mdas);

		// SUV_YN is always sent; the vote fields only when the box is checked.
		wparam.put("SUV_YN", cbSuv.isChecked() ? "Y" : "N");
		if(cbSuv.isChecked()) {
			wparam.put("SUV_CNT", etSuvCnt.getText().toString());
			wparam.put("SUV_TAR_CD", cbSuvFrd.isChecked() ? "FRD" : "ALL");
			wparam.put("SUV_DUP_YN", cbSuvDup.isChecked() ? "Y" : "N");
			wparam.put("SUV_LST", getExms());
		}
		SkyWebServiceCaller.webServiceAction(this, "maniam", "saveBoard", wparam, true);
	}

	@Override
	public void menuDialogCallback(int forwhat, int resultIdx, Object parameter) {
		if(forwhat == MENU_WHAT_IMG) {
			// resultIdx is the string id of the chosen menu item.
			if(resultIdx == R.string.menu_gallery) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQ_ACT_GALLERY);
			}else if(resultIdx == R.string.menu_camera) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmpfile = Util.tmpCameraFile(this);
				// The camera writes to this fixed file, so an earlier shot is removed first.
				if(tmpfile.exists()) {
					tmpfile.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpfile));
				startActivityForResult(intent, REQ_ACT_CAMERA);
			}
		}else if(forwhat == MENU_WHAT_LINK) {
			// Any item other than pick-file counts as a folder pick.
			googleForWhat = resultIdx == R.string.menu_google_pick_file ? GD_WHAT_LINK_FILE : GD_WHAT_LINK_FOLDER;
			// Built once and reused for later picks.
			if(googleApiClient == null) {
				googleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API)
						.addScope(Drive.SCOPE_FILE)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this).build();
			}
			// Connecting again raises onConnected, which opens the picker.
			Util.pushWaitPopup();
			// A connected or connecting client is dropped first, so connect() begins again for
			// this pick.
			if(googleApiClient.isConnected() || googleApiClient.isConnecting()) {
				googleApiClient.disconnect();
			}
			googleApiClient.connect();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQ_ACT_GALLERY && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			// The URI's last segment becomes the tile ID, and Util resolves the local path.
			addLocalImg(uri.getLastPathSegment(), Util.getImageMediaPath(this, uri));
		}else if(requestCode == REQ_ACT_CAMERA && resultCode == RESULT_OK) {
			// The next shot overwrites the camera file, so each picture gets its own copy.
			String id = "cam" + System.currentTimeMillis();
			// The copy is named after id in the app's external files dir; a null result adds no
			// tile.
			File f = Util.generateImageFileForSend(Util.tmpCameraFile(this), new File(getExternalFilesDir(null), id + ".jpg"));
			if(f != null) addLocalImg(id, f.getAbsolutePath());
		}else if(requestCode == REQ_ACT_GD_LINK && resultCode == RESULT_OK) {
			// The metadata lookup is asynchronous; googleForWhat still holds the kind chosen
			// before the picker opened.
			DriveId driveId = (DriveId)data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
			Drive.DriveApi.getFile(googleApiClient, driveId).getMetadata(googleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
				@Override
				public void onResult(DriveResource.MetadataResult metadataResult) {
					Metadata fileMetadata = metadataResult.getMetadata();
					// Only items shared on Google Drive can be attached as links.
					if(!fileMetadata.isShared()) {
						Util.toastLong("공유 설정이 되어 있지 않은 파일이거나 폴더 입니다.\n구글 드라이브에 공유 설정을 하셔야 링크를 첨부할 수 있습니다.");
					}else {
						SkyDataMap lnk = new SkyDataMap();
						lnk.put("MDA_KND_CD", "LNK");
						lnk.put("LNK_ID", fileMetadata.getDriveId().getResourceId());
						lnk.put("LNK_TIT", fileMetadata.getTitle());
						lnk.put("LNK_KND_CD", googleForWhat == GD_WHAT_LINK_FILE ? "FILE" : "FOLD");
						// The open URL is the GdOpenUrl string followed by the resource id.
						lnk.put("LNK_URL", getString(R.string.GdOpenUrl) + fileMetadata.getDriveId().getResourceId());
						addLink(lnk);
					}
				}
			});
		}
		// Every result, handled or not, also goes to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Ends the wait popup shown in menuDialogCallback; onConnectionSuspended and
		// onConnectionFailed end it too.
		Util.hideWaitPopup();
		OpenFileActivityBuilder picker = Drive.DriveApi.newOpenFileActivityBuilder();
		// Folder picks are limited to folders; file picks have no MIME filter.
		if(googleForWhat == GD_WHAT_LINK_FOLDER) picker.setMimeType(new String[] {DriveFolder.MIME_TYPE});
		try {
			// The pick returns to onActivityResult as REQ_ACT_GD_LINK.
			startIntentSenderForResult(picker.build(googleApiClient), REQ_ACT_GD_LINK, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.i(tag, "Unable to send intent", e);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Util.hideWaitPopup();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Util.hideWaitPopup();
		// Google Play services supplies a dialog for the failure code.
		GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
		// A movie tile isn't removed directly: the matching selected row is deselected and
		// toggleMov redraws every movie tile.
		if(se.obj instanceof BoardOneMda && se.intValue == R.id.ivButton) {
			SkyDataMap data = ((BoardOneMda)se.obj).getData();
			if(data.isEqual("MDA_KND_CD", "MOV")) {
				SkyDataList sel = movadt.getSelected();
				for(int i=0;i<sel.size();i++) {
					if(sel.get(i).isEqual("id", data.getAsString("MOV_ID"))) toggleMov(sel.get(i));
				}
			}else {
				// Upload and save read lstImage, so a removed picture is neither uploaded nor
				// sent.
				lstImage.removeView(se.obj);
			}
		}else if(se.obj instanceof BoardOneLink && se.intValue == R.id.ivButton) {
			// A removed link row is no longer sent, since saveBoard reads lstLink.
			lstLink.removeView(se.obj);
		}else if(se.obj.getId() == R.id.lstYoutube) {
			// Row events carry the list, the tapped view and the row position.
			SkyDataMap row = (SkyDataMap)movadt.getItem(se.intValue);
			// The play icon plays the movie; a tap anywhere else in the row toggles its selection.
			if(((View)se.objValue).getId() == R.id.ivPlay) {
				Util.playYoutube(this, row.getAsString("id"));
			}else {
				toggleMov(row);
			}
		}
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
		// 1 means success; the server's ErrSt is shown when given. A failed upload stops the
		// chain, and saving again resumes with the pictures still lacking MDA_SEQ.
		if(resultcode != 1) {
			if(result != null && result.checkSt("ErrSt")) Util.toastShort(result.getAsString("ErrSt"));
			else Util.toastShort(R.string.err_inet_com);
		}else if(id.equals("uploadBrdImg")) {
			// Written onto the tile's own map, so uploadNext skips this picture and saveBoard
			// sends the seq.
			upmda.put("MDA_SEQ", result.getAsString("MDA_SEQ"));
			uploadNext();
		}else if(id.equals("saveBoard")) {
			Util.toastShort("게시글이 저장되었습니다.");
			// Tells the caller the post changed.
			setResult(RESULT_OK);
			finish();
		}else if(id.equals("getYoutubeList")) {
			// Selected rows keep their order; a selected movie missing from my list stays at the end.
			SkyDataList list = result.getAsSkyList("list");
			// Example: my list [A, B, C] and selection [C(ORD 1), X(ORD 2)] give [A, B, C, X],
			// where C takes SEL_YN, ORD and MDA_SEQ from its selected row and X, absent from my
			// list, is appended.
			SkyDataList sel = movadt.getSelected();
			for(int i=0;i<list.size();i++) {
				for(int j=0;j<sel.size();j++) {
					if(sel.get(j).isEqual("id", list.get(i).getAsString("id"))) {
						list.get(i).putAll(sel.get(j));
						sel.remove(j);
						break;
					}
				}
			}
			list.addAll(sel);
			movadt.setList(list);
		}
	}
}
