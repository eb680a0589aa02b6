/*
 * Shows one stored report, found by the report_id passed in the launching intent: its task's
 * project, the status, date, payment, rating award, comment and reason, and a list of its answers.
 * Each onResume reloads the report and registers the API callback. When answers are shown, it also
 * reads them from the database and requests fresh ones from the server, and the callback then
 * rereads and redraws. Answers with an image lacking a local file go into a shared queue and are
 * fetched one at a time. Each finished load calls onAnswerImagesLoaded, which swaps the answer in
 * and starts the next, and onStop empties the queue.
 */
package ru.cyvino.activity.details;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.activity.PictureViewActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.ReportAnswer;
import ru.cyvino.database.model.ReportImage;
import ru.cyvino.database.model.Task;
import ru.cyvino.utils.AddressFormatter;
import ru.cyvino.utils.AnimationHelper;
import ru.cyvino.utils.AnswerImageLoadQueue;
import ru.cyvino.utils.AnswersDecorator;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.PixelFormatter;
import ru.cyvino.utils.ReportAnswerImageLoader;

public class ReportDetailActivity extends BaseMAActivity {

	Report report;
	View costContainer, ratingContainer, divider3, paymentContainer, divider4, commentReasonWrapper, divider5;
	TextView projectTitle, reportTitle, taskButton, reportStatusText, dateText, reportIdText, costText, ratingText, commentText, reasonText;
	/**
	 * Read by initUI, onResume and updateUI to decide whether the answers list is set up, loaded
	 * and bound, so it must be set before initUI runs.
	 */
	boolean showAnswers;
	/**
	 * Stays null until loadReportAnswers runs; both the answers adapter and its item count treat
	 * null as zero items.
	 */
	ArrayList<ReportAnswer> reportAnswers;
	/**
	 * Becomes 0 when the intent has no report_id extra; onResume finishes the activity whenever no
	 * report loads for the id.
	 */
	long reportId;
	ProgressDialog dialog;
	private AnswersAdapter adapter;
	RecyclerView answersList;
	/**
	 * Ensures loadReportAnswers starts at most one download chain at a time; it is cleared when
	 * the queue drains or the screen stops.
	 */
	private boolean imagesLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_detail);
		Intent intent = getIntent();
		reportId = intent.getLongExtra("report_id", 0);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_drawable));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
		}

		// Must come before initUI, which wires the answers RecyclerView only when showAnswers is
		// already true.
		updateShowAnswersSetting();
		initUI();
	}

	/**
	 * Set on the shared API manager in onResume; responses are told apart only by their request
	 * type number.
	 */
	private RequestCallBack requestCallback = new RequestCallBack() {

		@Override
		public void onApiRequestResult(AndroidApiVolleyResponse response) {
			if (response.getRequestType() == 13) {
				// Type 13 responses only produce a toast, whose text is picked by whether the
				// response code counts as success.
				String message = ResponseStatus.isSuccess(response.getCode()) ? getString(R.string.appeal_success) : getString(R.string.appeal_fail);
				Toast.makeText(ReportDetailActivity.this, message, Toast.LENGTH_SHORT).show();
			} else if (response.getRequestType() == 30) {
				if (ResponseStatus.isSuccess(response.getCode())) {
					// A successful type 30 response with the extra updated_answers rereads answers
					// from the database before the redraw rebinds them; other successful type 30
					// responses only redraw.
					if(!MAStringUtils.isEmpty(response.getExtras()) && response.getExtras().equals("updated_answers")) {
						loadReportAnswers();
					}
					updateUI();
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences lastPrefs = getSharedPreferences("lastuserprefs", MODE_PRIVATE);
		long lastTime = System.currentTimeMillis();
		// Stores the current time under lastlogin on each resume; commit writes it synchronously
		// before continuing.
		lastPrefs.edit().putLong("lastlogin", lastTime).commit();
		FORAppApplication.currentInnerActivity = this;
		// Reloaded on every resume so changes stored while the screen was hidden show up;
		// updateUI, the task button and the callback all rely on report being non-null.
		report = Report.loadById(this, reportId);
		if (report == null) {
			finish();
		} else {
			AndroidAPIManager.getInstance(this).setRequestCallBack(requestCallback);
			if (showAnswers) {
				// Local answers are shown at once while the server request runs; its type 30
				// response later triggers the reload.
				loadReportAnswers();
				AndroidAPIManager.getInstance(this).getReportAnswers(report);
			}
			updateUI();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops pending downloads; a loader already running still calls onAnswerImagesLoaded,
		// which then finds the queue empty and clears imagesLoading.
		AnswerImageLoadQueue.queue.clear();
		imagesLoading = false;
	}

	private void initUI() {
		projectTitle = (TextView) findViewById(R.id.projectTitle);
		reportTitle = (TextView) findViewById(R.id.reportTitle);
		taskButton = (TextView) findViewById(R.id.taskButton);
		reportStatusText = (TextView) findViewById(R.id.reportStatusTEXT);
		dateText = (TextView) findViewById(R.id.date_text);
		reportIdText = (TextView) findViewById(R.id.report_id);
		costText = (TextView) findViewById(R.id.costText);
		ratingText = (TextView) findViewById(R.id.ratingText);
		costContainer = findViewById(R.id.costContainer);
		ratingContainer = findViewById(R.id.ratingContainer);
		paymentContainer = findViewById(R.id.paymentContainer);
		divider3 = findViewById(R.id.divider3);
		divider4 = findViewById(R.id.divider4);
		divider5 = findViewById(R.id.divider5);
		commentText = (TextView) findViewById(R.id.commentText);
		reasonText = (TextView) findViewById(R.id.reasonText);
		commentReasonWrapper = findViewById(R.id.commentReasonWrapper);

		taskButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent taskIntent = new Intent(ReportDetailActivity.this, TaskDetailActivity.class);
				// The report is read at click time, so the task id comes from the copy loaded by
				// the latest onResume.
				taskIntent.putExtra("task_id", report.getTaskId());
				taskIntent.putExtra("from_report", true);
				startActivity(taskIntent);
			}
		});

		if (showAnswers) {
			answersList = (RecyclerView) findViewById(R.id.answerslist);
			LinearLayoutManager manager = new LinearLayoutManager(ReportDetailActivity.this);
			AnswersDecorator decorator = new AnswersDecorator(getResources().getDrawable(R.drawable.light_divider));
			answersList.addItemDecoration(decorator);
			answersList.setLayoutManager(manager);

		}
	}

	private void updateUI() {
		// Assumes the report's task exists locally; its fields fill the project title, task button
		// and rating award.
		Task task = Task.loadById(this, report.getTaskId());

		projectTitle.setText(task.getProjectTitle());
		reportTitle.setText(report.getTitle());
		taskButton.setText(getString(R.string.report_of_task) + task.getId());

		// UNKNOWN gets the same text, color and icon as REJECTED; any other status keeps whatever
		// look the view already had.
		switch (report.getStatus()) {
		case ACCEPTED:
			reportStatusText.setText(getResources().getString(R.string.report_status_accepted));
			reportStatusText.setTextColor(getResources().getColor(R.color.green_main_color));
			reportStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_accepted, 0, 0, 0);
			break;
		case PENDING:
			reportStatusText.setText(getResources().getString(R.string.report_status_pending));
			reportStatusText.setTextColor(getResources().getColor(R.color.orange_main_color));
			reportStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_sended, 0, 0, 0);
			break;
		case REJECTED:
			reportStatusText.setText(getResources().getString(R.string.report_status_rejected));
			reportStatusText.setTextColor(getResources().getColor(R.color.red_main_color));
			reportStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_reject, 0, 0, 0);
			break;
		case UNKNOWN:
			reportStatusText.setText(getResources().getString(R.string.report_status_rejected));
			reportStatusText.setTextColor(getResources().getColor(R.color.red_main_color));
			reportStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_reject, 0, 0, 0);
			break;
		default:
			break;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
		// updatedAt is treated as seconds and scaled to milliseconds for the formatter, e.g. 60
		// becomes 60000, one minute after the epoch.
		dateText.setText(dateFormat.format(Long.valueOf(report.getUpdatedAt() * 1000L)));
		reportIdText.setText(getString(R.string.repid) + " " + report.getServerId());

		costText.setText(report.getPayment() + "");
		// A zero payment hides its row; the rating row below follows the same rule for a zero
		// award.
		costContainer.setVisibility((report.getPayment() == 0) ? View.GONE : View.VISIBLE);

		ratingText.setText(task.getRatingAward() + "");
		ratingContainer.setVisibility((task.getRatingAward() == 0) ? View.GONE : View.VISIBLE);
		boolean hasComment = MAStringUtils.isNotBlank(report.getComment());
		boolean hasReason = MAStringUtils.isNotBlank(report.getReason());

		// The wrapper and its divider show when either text is non-blank, and inside it each text
		// shows only if it has content.
		if (hasComment || hasReason) {
			commentReasonWrapper.setVisibility(View.VISIBLE);
			divider5.setVisibility(View.VISIBLE);
			if (hasComment) {
				commentText.setVisibility(View.VISIBLE);
				commentText.setText(report.getComment());
			} else {
				commentText.setVisibility(View.GONE);
			}
			if (hasReason) {
				reasonText.setVisibility(View.VISIBLE);
				reasonText.setText(report.getReason());
			} else {
				reasonText.setVisibility(View.GONE);
			}
		} else {
			commentReasonWrapper.setVisibility(View.GONE);
			divider5.setVisibility(View.GONE);
		}

		// The whole payment block and its divider hide only when payment and rating award are both
		// zero.
		if (report.getPayment() == 0 && task.getRatingAward() == 0) {
			paymentContainer.setVisibility(View.GONE);
			divider3.setVisibility(View.GONE);
		} else {
			paymentContainer.setVisibility(View.VISIBLE);
			divider3.setVisibility(View.VISIBLE);
		}

		if (showAnswers) {
			// The adapter is created on the first redraw and reads reportAnswers directly, so
			// later redraws only notify it that the list changed.
			if (adapter == null) {
				adapter = new AnswersAdapter();
				answersList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			// When answers are not shown, the whole answers section is hidden instead of bound.
			findViewById(R.id.answerscontainer).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	class AnswersAdapter extends RecyclerView.Adapter<AnswerViewHolder> {

		@Override
		public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because RecyclerView attaches the row itself.
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_answer_layout, parent, false);
			AnswerViewHolder holder = new AnswerViewHolder(v);
			return holder;
		}

		@Override
		public void onBindViewHolder(AnswerViewHolder holder, int position) {
			ReportAnswer answer = reportAnswers.get(position);
			if (MAStringUtils.isEmpty(answer.question)) {
				holder.question.setVisibility(View.GONE);
			} else {
				holder.question.setVisibility(View.VISIBLE);
				holder.question.setText(answer.question);
			}

			// Answers with images show a horizontal photo strip; otherwise one text is chosen in
			// this order: options, barcodes, geo object, then the plain value.
			if (answer.images != null && answer.images.size() > 0) {
				holder.photoList.setVisibility(View.VISIBLE);
				holder.textAnswer.setVisibility(View.GONE);
				// A new image adapter is built on each bind, so a recycled holder never shows the
				// images of an earlier answer.
				holder.adapter = new AnswerImagesAdapter(answer);
				LinearLayoutManager manager = new LinearLayoutManager(ReportDetailActivity.this);
				manager.setOrientation(LinearLayoutManager.HORIZONTAL);
				holder.photoList.setLayoutManager(manager);
				holder.photoList.setAdapter(holder.adapter);

			} else {
				holder.photoList.setVisibility(View.GONE);
				holder.textAnswer.setVisibility(View.VISIBLE);
				if (answer.options != null && answer.options.size() > 0) {
					holder.textAnswer.setText(answer.optionsAsString(true));
				} else {
					if (answer.barcodes != null && answer.barcodes.size() > 0) {
						 SpannableStringBuilder spbld = answer.getBarcodesForUI(ReportDetailActivity.this);
						 if(spbld != null) {
							 holder.textAnswer.setText(spbld, TextView.BufferType.SPANNABLE);
						 }
						 else {
							 // Clears text left in a recycled holder when no barcode text can be
							 // built.
							 holder.textAnswer.setText("");
						 }
					} else if (answer.geoObject != null) {
						holder.textAnswer.setText(AddressFormatter.format(answer.geoObject));
					} else {
						holder.textAnswer.setText(MAStringUtils.isEmpty(answer.value) ? "" : answer.value);
					}
				}
			}
		}

		@Override
		public int getItemCount() {
			return reportAnswers == null ? 0 : reportAnswers.size();
		}
	}

	class AnswerViewHolder extends RecyclerView.ViewHolder {
		TextView question, textAnswer;
		RecyclerView photoList;

		public AnswerImagesAdapter adapter;

		public AnswerViewHolder(View itemView) {
			super(itemView);
			question = (TextView) itemView.findViewById(R.id.question);
			textAnswer = (TextView) itemView.findViewById(R.id.textanswer);
			photoList = (RecyclerView) itemView.findViewById(R.id.photolist);
		}
	}

	class AnswerImagesAdapter extends RecyclerView.Adapter<AnswerImageViewholder> {
		public ArrayList<ReportImage> images;

		public AnswerImagesAdapter(ReportAnswer answer) {
			// Keeps the answer's own image list, so updated paths appear only after
			// onAnswerImagesLoaded swaps the answer and the row is rebound.
			images = answer.images;
		}

		@Override
		public AnswerImageViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_preview_image, parent, false);
			AnswerImageViewholder holder = new AnswerImageViewholder(v);
			return holder;
		}

		@Override
		public void onBindViewHolder(AnswerImageViewholder holder, int position) {

			// An empty local path means the image is not downloaded yet, so the else branch shows
			// a rotating placeholder until a rebind after loading.
			String path = images.get(position).imageLocalPath;
			final int newW = (int) PixelFormatter.dpToPx(ReportDetailActivity.this, 220);
			if (!MAStringUtils.isEmpty(path)) {
				((ImageView) holder.itemView).clearAnimation();

				// The placeholder rotation from an earlier bind of this recycled view was stopped
				// just above, before the real bitmap is set.
				CacheManager.getInstance().setBitmapToUIFromURI(path, (ImageView) holder.itemView, true, false);
				// Read only the image bounds to scale the preview to fit 220dp
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path.replace("file://", ""), options);
				int w = options.outWidth;
				int h = options.outHeight;
				// Scales the longer side to newW while keeping the aspect ratio: a 4000x3000 image
				// with newW of 660 px gives div of about 6.06, so the view becomes 660x495.
				float div = (float) Math.max(w, h) / (float) newW;
				int newWidth = (int) (w / div);
				int newHeight = (int) (h / div);

				((ImageView) holder.itemView).setMaxWidth(newWidth);
				((ImageView) holder.itemView).setMinimumWidth(newWidth);
				((ImageView) holder.itemView).setMaxHeight(newHeight);
				((ImageView) holder.itemView).setMinimumHeight(newHeight);
				((ImageView) holder.itemView).setTag(path);
				((ImageView) holder.itemView).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ReportDetailActivity.this, PictureViewActivity.class);
						intent.putExtra("path", path);
						startActivity(intent);

					}
				});
			} else {
				((ImageView) holder.itemView).setImageDrawable(getResources().getDrawable(R.drawable.dimage));
				((ImageView) holder.itemView).startAnimation(AnimationHelper.getRotateAnimation());
			}
		}

		@Override
		public int getItemCount() {
			return images == null ? 0 : images.size();
		}

	}

	class AnswerImageViewholder extends RecyclerView.ViewHolder {

		public AnswerImageViewholder(View itemView) {
			super(itemView);
		}
	}

	private void loadReportAnswers() {
		// Replaces the list the adapter reads and rebuilds the shared download queue from scratch.
		reportAnswers = DatabaseUtils.getReportAnswersForReport(this, report.getServerId());
		AnswerImageLoadQueue.queue.clear();
		// Queue every answer that has at least one image missing locally
		for (int i = 0; i < reportAnswers.size(); i++) {
			if (reportAnswers.get(i).images != null && reportAnswers.get(i).images.size() > 0) {
				for (int j = 0; j < reportAnswers.get(i).images.size(); j++) {
					ReportImage image = reportAnswers.get(i).images.get(j);
					if (MAStringUtils.isEmpty(image.imageLocalPath)) {
						// The break queues each answer only once, at its first image that has no
						// path or no file on disk.
						AnswerImageLoadQueue.queue.add(reportAnswers.get(i));
						break;
					} else {
						File file = new File(image.imageLocalPath);
						if (!file.exists()) {
							AnswerImageLoadQueue.queue.add(reportAnswers.get(i));
							break;
						}
					}
				}
			}
		}
		// Starts a chain only if none is running; a running chain picks up the new entries when it
		// next polls.
		if (AnswerImageLoadQueue.queue.size() > 0 && !imagesLoading) {
			imagesLoading = true;
			processImageLoading();
		}
	}

	private void processImageLoading() {
		if (AnswerImageLoadQueue.queue.size() == 0) {
			imagesLoading = false;
			return;
		} else {
			// Handles one answer at a time; the loader reports back through onAnswerImagesLoaded,
			// which calls this method again for the next one.
			ReportAnswer answer = AnswerImageLoadQueue.queue.poll();
			new ReportAnswerImageLoader(answer).init(this);
		}
	}

	public void updateShowAnswersSetting() {
		SharedPreferences sp = getSharedPreferences("lastuserprefs", MODE_PRIVATE);
		// showAnswers is always set to true here, whatever the preferences hold.
		showAnswers = true;
	}

	public synchronized void onAnswerImagesLoaded(final ReportAnswer answer) {
		// Work moves to the UI thread because reportAnswers and the adapter are read there during
		// binding.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < reportAnswers.size(); i++) {
					// Answers are matched by id, so the loaded object replaces the stale one at
					// the same position.
					if (reportAnswers.get(i).id == answer.id) {
						reportAnswers.set(i, answer);
						adapter.notifyDataSetChanged();
						break;
					}
				}
				// Runs even when no id matched, so the chain still moves on to the next queued
				// answer.
				processImageLoading();
			}
		});
	}
}
