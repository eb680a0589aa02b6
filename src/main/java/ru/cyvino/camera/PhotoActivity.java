package ru.cyvino.camera;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerPhoto;
import ru.cyvino.database.model.element.Element;

/**
 * Base of the photo screens. A report photo element starts them with "report_id" and
 * "element_id", and the element's photo answer is then loaded into answerPhoto. A helpdesk
 * comment starts them without a report, so reportId stays 0 and answerPhoto null.
 */
public class PhotoActivity extends AppCompatActivity {
    protected long reportId;
    protected String elementId;
    protected AnswerPhoto answerPhoto;
    private String elementName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        reportId = intent.getLongExtra("report_id", 0);
        elementId = intent.getStringExtra("element_id");
        elementName = intent.getStringExtra("elementName");
        loadAnswer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another photo screen may have changed the answer in the meantime, so it is read again
        // before the subclass uses it.
        loadAnswer();
    }

    private void loadAnswer() {
        if (reportId == 0 || elementId == null) {
            return;
        }
        Element element = Element.loadById(this, elementId);
        if (element != null) {
            answerPhoto = (AnswerPhoto) Answer.getOrCreateAnswerForElement(this, element, reportId);
        }
    }

    public String getElementName() {
        return elementName;
    }
}
