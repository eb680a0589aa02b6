/*
 * Builds a read-only list of the answers saved for one report under a scenario and shows it in a
 * RecyclerView. onCreateView walks each StepQuestion step of the scenario and asks
 * Answer.getAnswerFromElement for each element's answer under the report id. It drops missing,
 * audio and blank answers and turns the rest into AnswerListItem rows, in step order and then
 * element order. AllAnswersAdapter binds each row either as a text answer or as a horizontal strip
 * of photos, the strip driven by a fresh OneAnswerImagesAdapter. Tapping a photo opens
 * PictureViewActivity with that photo's path.
 */
package ru.cyvino.project;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.activity.PictureViewActivity;
import ru.cyvino.database.model.Scenario;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerAudio;
import ru.cyvino.database.model.answer.AnswerPhoto;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.step.StepQuestion;
import ru.cyvino.utils.AnswersDecorator;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.PixelFormatter;

public class StepShowAnswers extends Fragment
{
	private RecyclerView answersList;
	private AllAnswersAdapter adapter;
	/**
	 * Report whose answers are listed; set by newInstance, or read back from the arguments when
	 * the fragment is re-created.
	 */
	private long reportId;
	/**
	 * Null after the system re-creates the fragment, since only the arguments Bundle survives;
	 * onCreateView uses this to decide whether to reload.
	 */
	private Scenario scenario;
	private long taskId;
	
	/**
	 * The arguments go into fields, and as ids into the arguments Bundle, from which onCreateView
	 * takes them back when the system has re-created the fragment.
	 */
	public static StepShowAnswers newInstance(Scenario scenario, long taskId, long reportId)
	{
		StepShowAnswers fragment = new StepShowAnswers();
		fragment.reportId = reportId;
		fragment.scenario = scenario;
		fragment.taskId = taskId;
		Bundle args = new Bundle();
		args.putString("scenario_id", scenario.getId());
		args.putLong("task_id", taskId);
		args.putLong("report_id", reportId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		System.out.println("TEST1 ON CREATE VIEW ON STEP SHOW ANSWERS");
		
		View view = inflater.inflate(R.layout.all_answers_screen, null);
		// Fields set by newInstance are lost when the fragment is re-created, so a null scenario
		// triggers reloading all three values from the arguments, the scenario itself through
		// Scenario.loadById by its id.
		if (scenario == null)
		{
			scenario = Scenario.loadById(getContext(), getArguments().getString("scenario_id"));
			taskId = getArguments().getLong("task_id");
			reportId = getArguments().getLong("report_id");
		}
		
		ArrayList<AnswerListItem> answersStrings = new ArrayList<>();
		
		// Only StepQuestion steps contribute rows; steps of any other type are passed over.
		for (int i=0; i<scenario.getSteps().size(); i++)
		{
			if (scenario.getSteps().get(i) instanceof StepQuestion)
			{
				StepQuestion question = (StepQuestion) scenario.getSteps().get(i);
				
				for (int j=0; j<question.getElements().size(); j++)
				{
					Element element = (Element) question.getElements().get(j);
					
					// Missing answers and audio answers never produce a row.
					Answer answer = Answer.getAnswerFromElement(getContext(), element, reportId);
					if (answer==null)
						continue;
					if (answer instanceof AnswerAudio)
						continue;
					
					//We don't need strings like "-" or empty strings or empty lists of images, but we can stay strings like "jkjfdsf-sfdsfs" or "not implemented"
					if (!(!MAStringUtils.isEmpty(answer.getAnswerAsTextValue()) || (answer instanceof AnswerPhoto && ((AnswerPhoto)answer).getUris().size()>0)))
						continue;
					// An answer whose text is a lone dash, even padded as " - ", counts as blank;
					// a dash inside longer text such as "a-b" is kept.
					if (!MAStringUtils.isEmpty(answer.getAnswerAsTextValue()) && answer.getAnswerAsTextValue().trim().equals("-"))
						continue;
					
					AnswerListItem item = new AnswerListItem();
					item.question = element.getHumanName();
					
					// A photo answer keeps only its uri list and leaves textAnswer null; the
					// binder shows the photo strip whenever that list is non-empty.
					if (answer instanceof AnswerPhoto)
						item.photoPaths = ((AnswerPhoto)answer).getUris();
					else
						item.textAnswer = answer.getAnswerAsTextValue();
					
					answersStrings.add(item);
				}
			}
		}
		
		answersList = view.findViewById(R.id.answerslist);
		LinearLayoutManager manager = new LinearLayoutManager(getContext());
		AnswersDecorator decorator = new AnswersDecorator(getResources().getDrawable(R.drawable.light_divider));
		answersList.addItemDecoration(decorator);
		answersList.setLayoutManager(manager);
		adapter = new AllAnswersAdapter();
		adapter.itemsList = answersStrings;
		System.out.println("TEST1 ANSWERSLIST SIZE = "+answersStrings.size());
		answersList.setAdapter(adapter);
		
		return view;
	}
	
	/**
	 * Rows come from itemsList, which onCreateView assigns before setting the adapter; a null list
	 * shows no rows.
	 */
	class AllAnswersAdapter extends RecyclerView.Adapter<OneAnswerVH>
	{
		public ArrayList<AnswerListItem> itemsList;
		
		@Override
		public OneAnswerVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View view;
			
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_answer_layout, parent, false);
			OneAnswerVH vh = new OneAnswerVH(view);
			
			return vh;
		}
		
		@Override
		public void onBindViewHolder(@NonNull OneAnswerVH holder, int position)
		{
			AnswerListItem item = itemsList.get(position);
			// Visibility is set in both branches because holders are recycled: a holder last used
			// for another kind of row would otherwise keep that row's visible and hidden views.
			if (MAStringUtils.isEmpty(item.question))
				holder.question.setVisibility(View.GONE);
			else
			{
				holder.question.setVisibility(View.VISIBLE);
				holder.question.setText(item.question);
			}
			
			if (item.photoPaths!=null && item.photoPaths.size()>0)
			{
				holder.photoList.setVisibility(View.VISIBLE);
				holder.textAnswer.setVisibility(View.GONE);
				
				// A new images adapter and horizontal layout manager are made on every bind, so
				// the strip shows this item's paths and not those of the holder's previous row.
				holder.adapter = new OneAnswerImagesAdapter(item.photoPaths);
				LinearLayoutManager manager = new LinearLayoutManager(getContext());
				manager.setOrientation(LinearLayoutManager.HORIZONTAL);
				holder.photoList.setLayoutManager(manager);
				holder.photoList.setAdapter(holder.adapter);
			}
			else
			{
				holder.photoList.setVisibility(View.GONE);
				holder.textAnswer.setVisibility(View.VISIBLE);
				holder.textAnswer.setText(item.textAnswer);
			}
		}
		
		@Override
		public int getItemCount()
		{
			if (itemsList == null)
				return 0;
			return itemsList.size();
		}
	}
	
	class OneAnswerVH extends RecyclerView.ViewHolder
	{
		TextView question, textAnswer;
		RecyclerView photoList;
		public OneAnswerImagesAdapter adapter;
		
		public OneAnswerVH(View itemView)
		{
			super(itemView);
			question = itemView.findViewById(R.id.question);
			textAnswer = itemView.findViewById(R.id.textanswer);
			photoList = itemView.findViewById(R.id.photolist);
		}
	}
	
	class OneAnswerImagesAdapter extends RecyclerView.Adapter<AnswerImageViewholder>
	{
		public List<String> imageUris;
		
		public OneAnswerImagesAdapter(List<String> photolist)
		{
			imageUris = photolist;
		}
		
		@Override
		public AnswerImageViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View view;
			
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_preview_image, parent, false);
			AnswerImageViewholder vh = new AnswerImageViewholder(view);
			return vh;
		}
		
		@Override
		public void onBindViewHolder(@NonNull AnswerImageViewholder holder, int position)
		{
			String path = imageUris.get(position);
			
			// The image is sized so its longer side equals 220 dp. Example: at a density of 2, 220
			// dp is 440 px; a 4000x3000 photo gives scaleFactor 4000/440 ≈ 9.09, so the view is
			// 440 px wide and 330 px high, and a 3000x4000 photo gets 330x440.
			int fixedHeightDp = 220;
			int fixedHeightPx = (int)PixelFormatter.dpToPx(getContext(), fixedHeightDp);
			
			// An empty path leaves the holder as it is and sets no click handler.
			if (!MAStringUtils.isEmpty(path))
			{
				
				// The item view itself is used as the ImageView, so the photo_preview_image
				// layout's root must be an ImageView or these casts throw ClassCastException.
				CacheManager.getInstance().setBitmapToUIFromURI(path, (ImageView)holder.itemView, true, false);
				
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path.replace("file://", ""), bmOptions);
				
				int bitmapWidth = bmOptions.outWidth;
				int bitmapHeight = bmOptions.outHeight;
				
				float scaleFactor = Math.max(bitmapWidth, bitmapHeight) / (float) fixedHeightPx;
				
				int imageWidth = (int) (bitmapWidth / scaleFactor);
				int imageHeight = (int) (bitmapHeight / scaleFactor);
				
				( (ImageView)holder.itemView).setMaxWidth(imageWidth);
				( (ImageView)holder.itemView).setMinimumWidth(imageWidth);
				( (ImageView)holder.itemView).setMaxHeight(imageHeight);
				( (ImageView)holder.itemView).setMinimumHeight(imageHeight);
				( (ImageView)holder.itemView).setTag(path);
				
				( (ImageView)holder.itemView).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Intent intent = new Intent(getActivity(), PictureViewActivity.class);
						intent.putExtra("path", path);
						getActivity().startActivity(intent);
					}
				});
			}
		}
		
		@Override
		public int getItemCount()
		{
			if (imageUris == null)
				return 0;
			return imageUris.size();
		}
	}
	
	/**
	 * Keeps no view references; the images adapter works on itemView directly.
	 */
	class AnswerImageViewholder extends RecyclerView.ViewHolder
	{
		public AnswerImageViewholder(View itemView)
		{
			super(itemView);
		}
	}
	
	/**
	 * One row: textAnswer is set for text answers and photoPaths for photo answers, never both; an
	 * empty question makes the row hide its title.
	 */
	class AnswerListItem
	{
		String question;
		String textAnswer;
		List<String> photoPaths;
	}
}
