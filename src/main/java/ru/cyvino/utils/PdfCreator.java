/*
 * Builds a Russian-language inspection act for a capital construction object as a PDF file in
 * external storage, running as an AsyncTask. doInBackground first copies three Roboto fonts from
 * the app assets into the output folder. create then lays out the document from top to bottom with
 * iText, and onPostExecute hands the resulting path, or null on failure, to the callback. Every
 * field value comes from one of two sources chosen by the constructor: question elements of a
 * Scenario read through Answer for reportId, or a flat list of ReportAnswer key/value pairs. Most
 * lookups try a correction_ key before its base key, and the folder and fonts set up early are
 * shared state the later helpers rely on.
 */
package ru.cyvino.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.cyvino.User;
import ru.cyvino.database.model.ReportAnswer;
import ru.cyvino.database.model.Scenario;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.step.StepQuestion;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.project.PDFCreatedCallback;

/**
 * All work happens in doInBackground with no input, progress or result values; the outcome travels
 * through createdFilePath to onPostExecute. AsyncTask lets an instance execute only once, so each
 * PDF needs a new PdfCreator.
 */
public class PdfCreator extends AsyncTask<Void, Void, Void> {

    private static final int MAX_LENGTH = 200;
    /**
     * Target line width in PDF points for padded, underlined values; getAdditionalSpaces(String)
     * subtracts the measured text width from it. For scale, an A4 page, which is iText's default
     * size, is about 595 points wide.
     */
    private static final int MAX_WIDTH_POINTS = 520;
    /**
     * Placeholder for table cells and the waste paragraph when an answer is missing or empty, so
     * an unanswered field still shows a dash rather than an empty space.
     */
    private static final String EMPTY_LINE = "    -";
    String taskTitle;
    /**
     * scenario and answers are alternatives: each constructor sets only one of them, and every
     * lookup checks scenario first, then answers, then falls back to a default value.
     */
    Scenario scenario;
    /**
     * Passed with each Scenario element to Answer.getAnswerFromElement so that only this report's
     * answers are read; the ReportAnswer path does not use it.
     */
    long reportId;
    /**
     * Output folder for both the copied fonts and the PDF; it is assigned only in fillFromAssets,
     * so create depends on that method having run first.
     */
    File dir;
    /**
     * Regular 8-point body font, assigned in create and then read by every table helper and by
     * getAdditionalSpaces, which measures text with it; those are all called from inside create
     * after the assignment.
     */
    Font fnt;
    Font curveFont;
    /**
     * Bold 10-point font for section headings and for the values in the land title document line.
     */
    Font boldFont;
    /**
     * Creation day as dd.MM.yyyy, fixed when the object is constructed rather than when the task
     * runs; getParsedDate splits it for the header line.
     */
    String reportCreatedDate;
    /**
     * Result handed to the callback: assigned once a free file name is chosen in create and reset
     * to null if rendering throws, otherwise stays null if create never gets that far.
     */
    String createdFilePath;
    PDFCreatedCallback callback;
    Context context;
    String lineAdditionalMargin;
    ArrayList<ReportAnswer> answers;

    /**
     * Reads every answer live from the Scenario's question elements for reportId; answers stays
     * null, so every lookup takes its scenario branch.
     */
    public PdfCreator(Context context, Scenario scenario, long reportId, String taskTitle, PDFCreatedCallback callback) {
        this.context = context;
        this.scenario = scenario;
        this.reportId = reportId;
        this.taskTitle = taskTitle;
        Date date = new Date();
        this.reportCreatedDate = new SimpleDateFormat("dd.MM.yyyy").format(date);
        this.callback = callback;
    }

    /**
     * Reads values from a ready list of ReportAnswer pairs matched by question key; scenario stays
     * null, so getElementForKey, which walks scenario's steps, is never reached from this path.
     */
    public PdfCreator(Context context, ArrayList<ReportAnswer> answers, long reportId, String taskTitle, PDFCreatedCallback callback) {
        this.context = context;
        this.answers = answers;
        this.reportId = reportId;
        this.taskTitle = taskTitle;
        Date date = new Date();
        this.reportCreatedDate = new SimpleDateFormat("dd.MM.yyyy").format(date);
        this.callback = callback;
    }

    /**
     * Copies the regular, bold and light Roboto fonts out of the APK assets into dir, because
     * BaseFont.createFont in create loads fonts from a file path. FileOutputStream truncates, so
     * the files are rewritten on every run. Any failure is only printed; if a font file is then
     * absent, create fails at createFont and the callback receives a null path.
     */
    public void fillFromAssets() {
        dir = new File(Environment.getExternalStorageDirectory(), "pdfminstroy");
        // Creates the folder and any parents when absent; when it already exists nothing changes
        // and the copy goes ahead.
        dir.mkdirs();
        final AssetManager assets = context.getAssets();
        try {
            File f = new File(dir, "roboto.ttf");
            f.createNewFile();
            copy(assets.open("fonts/Roboto-Regular.ttf"),
                    new FileOutputStream(f));

            File fBold = new File(dir, "roboto_bold.ttf");
            fBold.createNewFile();
            copy(assets.open("fonts/Roboto-Bold.ttf"),
                    new FileOutputStream(fBold));

            File fCurve = new File(dir, "roboto_curve.ttf");
            fCurve.createNewFile();
            copy(assets.open("fonts/Roboto-Light.ttf"),
                    new FileOutputStream(fCurve));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes both streams, also when the copy fails, so callers pass ownership of the streams to
     * this method.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 1024-byte blocks; read returns -1 only at end of stream, and a short read
            // writes just the bytes it received, so the last partial block is not padded.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The nested finally still closes out when in.close throws, so neither file handle is
            // left open.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Lays out the whole act in document order, so moving a block of code moves it on the page.
     * Labeled fields repeat one pattern: a paragraph with the label, an underlined chunk with the
     * value plus padding from getAdditionalSpaces, and a small centered caption in the light font
     * beneath. Any exception stops rendering at that point, clears createdFilePath and closes the
     * output stream.
     */
    public void create() {

        FileOutputStream pdfOut = null;
        try {
            // Repeated in case the folder vanished after fillFromAssets; dir itself must already
            // be assigned, otherwise the resulting exception lands in the catch below and the path
            // stays null.
            dir.mkdirs();

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 120; i++) {
                builder.append(" ");
            }
            builder.append((char) 160);
            lineAdditionalMargin = builder.toString();
            File f = new File(dir, "roboto.ttf");
            File fCurve = new File(dir, "roboto_curve.ttf");
            File fBold = new File(dir, "roboto_bold.ttf");
            BaseFont bf = null;
            // IDENTITY_H is iText's Unicode horizontal encoding, which lets these TrueType fonts
            // render the Cyrillic text of the act.
            bf = BaseFont.createFont(f.getPath(), BaseFont.IDENTITY_H,
                    BaseFont.NOT_EMBEDDED);
            // Sizes used across the document: body 8 points, the light font 7 points for curveFont
            // and 8 points for the captions built later, and the bold heading font 10 points.
            fnt = new Font(bf, 8);
            BaseFont bfCurve = null;
            bfCurve = BaseFont.createFont(fCurve.getPath(), BaseFont.IDENTITY_H,
                    BaseFont.NOT_EMBEDDED);
            curveFont = new Font(bfCurve, 7);

            BaseFont bfBold = null;
            bfBold = BaseFont.createFont(fBold.getPath(), BaseFont.IDENTITY_H,
                    BaseFont.NOT_EMBEDDED);
            boldFont = new Font(bfBold, 10);

            // A new Document uses iText's default page size and margins; nothing below changes
            // them.
            Document document = new Document();
            File pdfFile = new File(dir, taskTitle + ".pdf");
            // taskTitle is used verbatim as the file name. Example: with Act.pdf and Act(1).pdf
            // already present, the loop tries Act(1).pdf, then Act(2).pdf, and stops there; the
            // counter restarts at 0 on every run.
            int i = 0;
            // pick a file name that is not taken yet
            while (pdfFile.exists()) {
                i++;
                pdfFile = new File(dir, taskTitle + "(" + i + ").pdf");
            }
            // The path is recorded before any content is written. It is cleared again if rendering
            // fails, so the callback receives it only for a finished file.
            createdFilePath = pdfFile.getPath();
            pdfFile.createNewFile();
            pdfOut = new FileOutputStream(pdfFile);
            // Binds a writer to the document and the stream; document.open must come before the
            // first add, and document.close finishes the file.
            PdfWriter.getInstance(document, pdfOut);
            document.open();

            float width = document.getPageSize().getWidth();
            System.out.println("TEST1 DOCWIDTH = " + width);

            // Title block, centered: "act" and then "of inspection of a capital construction
            // object", with 8 points of space after it.
            Paragraph AKT = new Paragraph("АКТ", fnt);
            AKT.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(AKT);
            Paragraph ub = new Paragraph("ОСМОТРА ОБЪЕКТА КАПИТАЛЬНОГО СТРОИТЕЛЬСТВА", fnt);
            ub.setAlignment(Paragraph.ALIGN_CENTER);
            ub.setSpacingAfter(8f);
            document.add(ub);

            ParsedDate parsedDate = getParsedDate(reportCreatedDate);
            Paragraph Z = new Paragraph("от «", fnt);
            Z.setAlignment(Paragraph.ALIGN_CENTER);
            Chunk day0 = new Chunk(parsedDate.day);
            day0.setUnderline(0.1f, -2f);
            Z.add(day0);
            Z.add("» ");
            // The leading space keeps the month apart from the closing guillemet already added.
            Chunk month0 = new Chunk(" " + parsedDate.month);
            month0.setUnderline(0.1f, -2f);
            Z.add(month0);
            // DATE CREATED

            Z.add(" " + parsedDate.year + " г. №" + getCodeValue());

            document.add(Z);

            // Construction address, preferring the corrected answer. The width string includes the
            // label and the fixed region prefix, so the padding accounts for the whole printed
            // line and not only the underlined chunk.
            String constructionAddress = getConstructionAddress();
            // ADRESS
            String adressValStringTest = "По адресу:" + "МОСКОВСКАЯ ОБЛАСТЬ, " + constructionAddress;
            Font fnt3 = new Font(bf, 8);
            Paragraph adress = new Paragraph("По адресу:", fnt3);
            Chunk adressVal = new Chunk("МОСКОВСКАЯ ОБЛАСТЬ, " + constructionAddress + getAdditionalSpaces(adressValStringTest));
            adressVal.setUnderline(0.1f, -2f);
            adress.add(adressVal);
            document.add(adress);

            // Light 8-point font for the small centered captions under each underlined field, such
            // as "(construction address)"; it is reused to the end of the document.
            Font font2 = new Font(bfCurve, 8f);
            Paragraph a2 = new Paragraph("(строительный адрес)", font2);
            a2.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(a2);

            // POST ADRESS

            String postAdress = getPostAddress();
            // Postal address has no label: the paragraph holds only the underlined value, so the
            // padding is measured on the value alone, then the "(postal address)" caption follows.
            Font fnt4 = new Font(bf, 8);
            Paragraph adress2 = new Paragraph("", fnt4);
            Chunk postAdressChunk = new Chunk(postAdress + getAdditionalSpaces(postAdress));
            postAdressChunk.setUnderline(0.1f, -2f);
            adress2.add(postAdressChunk);
            document.add(adress2);
            Paragraph a3 = new Paragraph("(почтовый адрес)", font2);
            a3.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(a3);

            // RASPORYAJENIE
            String commandDate = getCommandDate();
            // Order date and number each use their own correction fallback; the padding is
            // measured on the full sentence "according to the order of ... №" including the label.
            String commandCode = getCommandCode();
            String soglasno = new String("согласно распоряжению от " + commandDate + " № " + commandCode);
            Paragraph raspor = new Paragraph("согласно распоряжению от ", fnt);
            Chunk rasporChunko = new Chunk(commandDate + " № " + commandCode + getAdditionalSpaces(soglasno));
            rasporChunko.setUnderline(0.1f, -2f);
            raspor.add(rasporChunko);
            document.add(raspor);


            // PROIZVEDEN OSMOTR
            Paragraph osmotr = new Paragraph("произведен осмотр объекта", fnt);
            // Name of the inspected object; the chunk adds two leading spaces after the label,
            // which the width string does not include.
            String checkedObjName = getObjectChecked();
            String proizvedenOsmotr = new String("произведен осмотр объекта " + checkedObjName);
            Chunk checkedObj = new Chunk("  " + checkedObjName + getAdditionalSpaces(proizvedenOsmotr));
            checkedObj.setUnderline(0.1f, -2f);
            osmotr.add(checkedObj);
            document.add(osmotr);


            String spaces20 = "";
            StringBuilder builder1 = new StringBuilder();
            for (int i2 = 0; i2 < 20; i2++) {
                builder1.append(" ");
            }
            spaces20 = builder1.toString();
            Paragraph naimenovanieObj = new Paragraph(spaces20 + "(наименование объекта капитального строительства)", font2);
            naimenovanieObj.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(naimenovanieObj);

            // Closing sentence of the preamble, "as a result of which the following was
            // established:", with 8 points after to set section 1 apart.
            Paragraph prov = new Paragraph("в результате которого установлено следующее:", fnt);
            prov.setSpacingAfter(8);
            document.add(prov);

            // RAZDEL 1

            Paragraph razdel1 = new Paragraph("          1. Общие сведения об объекте", boldFont);
            razdel1.setSpacingAfter(8);

            document.add(razdel1);

            //---------------------------------- РАЗДЕЛ1 -----------------------------------------

            // 1.1.
            String vidRabot = getWorkType();
            String proizvedenoCompare = new String("вид работ " + vidRabot);
            Paragraph vidRabotPar = new Paragraph("вид работ", fnt);
            Chunk vidChunk = new Chunk("  " + vidRabot + getAdditionalSpaces(proizvedenoCompare));
            vidChunk.setUnderline(0.1f, -2f);
            vidRabotPar.add(vidChunk);


            document.add(vidRabotPar);
            Paragraph vidRabotdoc = new Paragraph("              (строительство или реконструкция)", font2);
            vidRabotdoc.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(vidRabotdoc);

            Paragraph onOsnove = new Paragraph("по проектной документации, разработанной", fnt);
            // Project documentation organization, joined with the documentation code by
            // getProjectDocumentationOrganization, under the caption naming the general design
            // organization.
            String projectDocOrg = getProjectDocumentationOrganization();
            String pDocument = new String("по проектной документации, разработанной " + projectDocOrg);
            Chunk oo2 = new Chunk("  " + projectDocOrg + getAdditionalSpaces(pDocument));
            oo2.setUnderline(0.1f, -2f);
            onOsnove.add(oo2);
            document.add(onOsnove);

            Paragraph onOsnove2 = new Paragraph("              (название генеральной проектной организации)", font2);
            onOsnove2.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(onOsnove2);


            Paragraph expertiza = new Paragraph("имеющей положительное заключение экспертизы", fnt);
            // Organization that issued the positive expert opinion, with the usual correction
            // fallback.
            String expertOrgName = getProjectExpertiseOrganization();
            String expertTest = new String("имеющей положительное заключение экспертизы " + expertOrgName);
            Chunk expert2 = new Chunk("  " + expertOrgName + getAdditionalSpaces(expertTest));
            expert2.setUnderline(0.1f, -2f);
            expertiza.add(expert2);
            document.add(expertiza);

            Paragraph p2 = new Paragraph("              (наименование организации, выдавшей заключение)", font2);
            p2.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p2);

            Paragraph p3 = new Paragraph("", fnt);
            // Expert opinion date and number have no label, so the padding is measured on the
            // joined value alone; the caption below reads "(date of issue, number)".
            String datazakl = getProjectExpertiseDateNumber();
            String expertTest2 = datazakl;
            Chunk data2 = new Chunk(datazakl + getAdditionalSpaces(expertTest2));
            data2.setUnderline(0.1f, -2f);
            p3.add(data2);
            document.add(p3);
            Paragraph p4 = new Paragraph("(дата выдачи, номер)", font2);
            p4.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p4);

            Paragraph p5 = new Paragraph("и утвержденной застройщиком", fnt);
            // Developer's approval data, read from the project documentation date keys with
            // correction fallback and captioned as the date and number of the approving order.
            String zastrojshik = getBuilderApprovedData();
            String p6 = new String("и утвержденной застройщиком " + zastrojshik);
            Chunk zastr2Chunk = new Chunk("  " + zastrojshik + getAdditionalSpaces(p6));
            zastr2Chunk.setUnderline(0.1f, -2f);
            p5.add(zastr2Chunk);
            document.add(p5);

            Paragraph p7 = new Paragraph("(дата и номер распоряжения/приказа об утверждении)", font2);
            p7.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p7);

            // Heading for the land title documents; the block after it adds one line for types 1
            // to 3 and nothing for type 0.
            Paragraph p9 = new Paragraph("правоустанавливающие документы на земельный участок:", fnt);
            document.add(p9);

            // 1.5.
            Object[] docsWrapped = getOwnerDocs();
            // getOwnerDocs returns the value list and a type code. The indices read in each branch
            // rely on it filling every slot of its type, using "" for blanks: three for rent, two
            // for ownership, three for other documents.
            ArrayList<String> docs = (ArrayList<String>) docsWrapped[0];
            int type = (int) docsWrapped[1];
            Paragraph agreement = new Paragraph("", fnt);
            // Rent contract line: "- rent contract from <date> № <number> until <date>". The three
            // values are bold; setFont(boldFont) replaces the font first given to the chunk.
            if (type == 1) { // DOGOVOR AREND.
                String arendDate = docs.get(0);
                Chunk t0 = new Chunk(" - договор аренды от ");
                agreement.add(t0);
                Chunk t1 = new Chunk(arendDate, fnt);
                t1.setFont(boldFont);
                agreement.add(t1);
                Chunk t4 = new Chunk(" № ");
                agreement.add(t4);
                String arendDogNum = docs.get(1);
                Chunk t2 = new Chunk(arendDogNum, fnt);
                t2.setFont(boldFont);
                agreement.add(t2);
                Chunk t5 = new Chunk(" до ");
                agreement.add(t5);
                String doDate = docs.get(2);
                Chunk t3 = new Chunk(doDate, fnt);
                t3.setFont(boldFont);
                agreement.add(t3);
                document.add(agreement);
            } else if (type == 2) { // SVIDETELSTVO O SOBSTVENNOSTI
                // Ownership line: fixed text, then the certificate date and number, both bold.
                String svidetelstvo = docs.get(0);
                Chunk t00 = new Chunk(" - право собственности (свид-во от ");
                agreement.add(t00);
                Chunk t01 = new Chunk(svidetelstvo); // BOLD
                t01.setFont(boldFont);
                agreement.add(t01);
                Chunk t02 = new Chunk(" № ");
                agreement.add(t02);
                String doDate = docs.get(1); // BOLD
                Chunk t03 = new Chunk(doDate);
                t03.setFont(boldFont);
                agreement.add(t03);
                document.add(agreement);
            } else if (type == 3) { // DRUGIE DOCS
                // Other documents line: document name, then "from" the date and "№" the number,
                // all three bold.
                Chunk t000 = new Chunk(" - прочие документы ");
                agreement.add(t000);
                String drugie = docs.get(0);
                Chunk t001 = new Chunk(drugie);
                t001.setFont(boldFont);
                agreement.add(t001);
                Chunk t002 = new Chunk(" от ");
                agreement.add(t002);
                String date = docs.get(1);
                Chunk t003 = new Chunk(date);
                t003.setFont(boldFont);
                agreement.add(t003);
                Chunk t004 = new Chunk(" № ");
                agreement.add(t004);
                String number = docs.get(2);
                Chunk t005 = new Chunk(number);
                t005.setFont(boldFont);
                agreement.add(t005);
                document.add(agreement);
            }

            //  1.6.
            Paragraph p10 = new Paragraph("кадастровый номер земельного участка", fnt);
            // Cadastral number of the land plot, preferring the corrected answer.
            String kadastrNumArendParen = getCadaster();
            String k6 = new String("кадастровый номер земельного участка " + kadastrNumArendParen);
            Chunk k2 = new Chunk("  " + kadastrNumArendParen + getAdditionalSpaces(k6));
            k2.setUnderline(0.1f, -2f);
            p10.add(k2);
            document.add(p10);

            // 1.7
            Paragraph p11 = new Paragraph("градостроительный план земельного участка", fnt);
            // Town-planning plan issuer, captioned as the body that issued it; its date and number
            // follow on a separate unlabeled line.
            String gradostrOrg = getCityBuildOrg();
            String city9 = new String("градостроительный план земельного участка " + gradostrOrg);
            Chunk city2 = new Chunk("  " + gradostrOrg + getAdditionalSpaces(city9));
            city2.setUnderline(0.1f, -2f);
            p11.add(city2);
            document.add(p11);

            Paragraph p12 = new Paragraph("              (орган, выдавший ГПЗУ)", font2);
            p12.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p12);
            String podarDate = getCityBuildDateNumber();

            Paragraph p13 = new Paragraph("", fnt);
            String podarDate2 = podarDate;
            // Padding measured on the date-and-number value only, since this paragraph has no
            // label.
            Chunk podar3 = new Chunk(podarDate + getAdditionalSpaces(podarDate2));
            podar3.setUnderline(0.1f, -2f);
            p13.add(podar3);
            document.add(p13);
            Paragraph p14 = new Paragraph("              (дата выдачи, номер)", font2);
            p14.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p14);

            Paragraph p15 = new Paragraph("разрешение на строительство", fnt);
            // Building permit issuer, followed by an unlabeled line with date, number and expiry
            // from getCityBuildPermissionDateNumber.
            String raz = getCityBuildPermission();
            String dasd = new String("разрешение на строительство " + raz);
            Chunk raz7 = new Chunk("  " + raz + getAdditionalSpaces(dasd));
            raz7.setUnderline(0.1f, -2f);
            p15.add(raz7);
            document.add(p15);

            Paragraph p16 = new Paragraph("              (орган, выдавший разрешение на строительство)", font2);
            p16.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p16);

            Paragraph p17 = new Paragraph("", fnt);
            String dt6 = getCityBuildPermissionDateNumber();
            Chunk chunko = new Chunk(dt6 + getAdditionalSpaces(dt6));
            chunko.setUnderline(0.1f, -2f);
            p17.add(chunko);
            document.add(p17);
            Paragraph p18 = new Paragraph("              (дата выдачи, номер, срок действия)", font2);
            p18.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p18);

            Paragraph p19 = new Paragraph("технический план здания", fnt);
            // Technical plan organization; this chunk has one leading space where most other
            // labeled fields use two.
            String tech5 = getTechPlan();
            String op5 = new String("технический план здания " + tech5);
            Chunk op7 = new Chunk(" " + tech5 + getAdditionalSpaces(op5));
            op7.setUnderline(0.1f, -2f);
            p19.add(op7);
            document.add(p19);

            Paragraph p20 = new Paragraph("              (организация, выполнившая подготовку технического плана)", font2);
            p20.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p20);

            Paragraph p21 = new Paragraph("", fnt);
            // Technical plan date and number, always joined with a space by getTechPlanDate.
            String techPlanDate = getTechPlanDate();
            Chunk ope = new Chunk(techPlanDate + getAdditionalSpaces(techPlanDate));
            ope.setUnderline(0.1f, -2f);
            p21.add(ope);
            document.add(p21);
            Paragraph p22 = new Paragraph("              (дата выдачи, номер)", font2);
            p22.setAlignment(Paragraph.ALIGN_CENTER);
            // The extra 8 points after the last caption of section 1 separate it from the section
            // 2 heading.
            p22.setSpacingAfter(8);
            document.add(p22);

            // 2. Inzhen nas. sreda
            Paragraph razdel2 = new Paragraph("          2. Наружные сети инженерно-технического обеспечения и оборудование:", boldFont);
            razdel2.setSpacingAfter(8);
            document.add(razdel2);

            // Two-column table for external utility networks. Cells fill left to right, so each
            // label must be followed by its value to keep rows paired. Values come from the
            // *_other key first, then the base key, and are "" when neither is answered.
            PdfPTable table1 = new PdfPTable(2);

            table1.setWidthPercentage(100);
            table1.setSpacingAfter(8);
            // Relative widths: with 2:5 the label column gets 2/7 of the full text width, about 29
            // percent, and the value column the rest.
            int[] smallBig = new int[]{2, 5};
            table1.setWidths(smallBig);
            Phrase el1 = new Phrase("Сети и оборудование электроснабжения:", fnt);
            table1.addCell(el1);
            String eloks = getElektroOks();
            Phrase el2 = new Phrase(eloks, fnt);
            table1.addCell(el2);

            Phrase el3 = new Phrase("Сети и оборудование газоснабжения:", fnt);
            table1.addCell(el3);

            String gazOks = getGasOks();
            Phrase el4 = new Phrase(gazOks, fnt);
            table1.addCell(el4);

            Phrase el5 = new Phrase("Теплоснабжение:", fnt);
            table1.addCell(el5);

            String teploOks = getWarmOks();
            Phrase el6 = new Phrase(teploOks, fnt);
            table1.addCell(el6);

            Phrase el7 = new Phrase("Водоснабжение:", fnt);
            table1.addCell(el7);

            String waterOks = getWaterOks();
            Phrase el8 = new Phrase(waterOks, fnt);
            table1.addCell(el8);

            Phrase el9 = new Phrase("Наружная канализация:", fnt);
            table1.addCell(el9);

            String sewerageOks = getSewerageOks();
            Phrase el10 = new Phrase(sewerageOks, fnt);
            table1.addCell(el10);

            Phrase el11 = new Phrase("Подъемные механизмы и оборудование:", fnt);
            table1.addCell(el11);

            String elevator = getElevatorOks();
            Phrase el12 = new Phrase(elevator, fnt);
            table1.addCell(el12);

            document.add(table1);

            // 3. OSNOVNYE KONSTRUKCII
            Paragraph razdel3 = new Paragraph("          3. Описание основных конструкций здания (сооружения):", boldFont);
            razdel3.setSpacingAfter(8);
            document.add(razdel3);

            // Main structures table with label to value widths 1:3, so labels take a quarter of
            // the width; its 38 points of space after is larger than the other tables'.
            PdfPTable table2 = new PdfPTable(2);
            table2.setSpacingAfter(38);
            table2.setWidthPercentage(100);
            table2.setWidths(new int[]{1, 3});
            Phrase el101 = new Phrase("Фундамент:", fnt);
            table2.addCell(el101);

            String foundation = getStructureFoundation();
            Phrase el102 = new Phrase(foundation, fnt);
            table2.addCell(el102);

            Phrase el103 = new Phrase("Несущие конструкции:", fnt);
            table2.addCell(el103);

            String bearings = getStructureBearings();
            Phrase el104 = new Phrase(bearings, fnt);
            table2.addCell(el104);

            Phrase el105 = new Phrase("Ограждающие конструкции:", fnt);
            table2.addCell(el105);

            String protection = getStructureProtection();
            Phrase el106 = new Phrase(protection, fnt);
            table2.addCell(el106);

            Phrase el107 = new Phrase("Тип кровли (покрытия):", fnt);
            table2.addCell(el107);

            String roof = getStructureRoof();
            Phrase el108 = new Phrase(roof, fnt);
            table2.addCell(el108);

            document.add(table2);

            //4. TEHNIKO EKONOMICHESKIE POKAZATELI
            Paragraph razdel4 = new Paragraph("          4. Основные технико-экономические показатели:", boldFont);
            razdel4.setSpacingAfter(8);
            document.add(razdel4);

            // Technical and economic indicators, built by getEconomicTable from the four sources
            // per row.
            document.add(getEconomicTable());
            //5. EHERGEHTICHESKE POKAZATELI

            Paragraph razdel5 = new Paragraph("          5. Показатели энергетической эффективности объекта:", boldFont);
            razdel5.setSpacingAfter(8);
            document.add(razdel5);

            // Energy efficiency indicators; the table has no spacing after, so section 6 follows
            // it directly.
            PdfPTable ener = getEnergyTable();
            document.add(ener);

            //6. Otchety pribory ucheta

            Paragraph razdel6 = new Paragraph("          6. Показатели оснащенности приборами учета используемых ресурсов:", boldFont);

            razdel6.setSpacingAfter(8);
            document.add(razdel6);

            // Metering devices per resource, one row per supply type.
            PdfPTable control = getControlTable();
            document.add(control);

            // 7. Информация об утилизации строительного мусора:

            Paragraph razdel7 = new Paragraph("          7. Информация об утилизации строительного мусора:", boldFont);
            razdel7.setSpacingAfter(8);
            document.add(razdel7);
            Paragraph about7 = new Paragraph("", fnt);
            // Construction waste disposal information; with no answer EMPTY_LINE is printed and
            // padded, so an underlined dash line appears.
            String answerdoc = getAnswerOrEmptyLine("construction_waste_disposal_information");
            Chunk doc8 = new Chunk(answerdoc + getAdditionalSpaces(answerdoc));
            doc8.setUnderline(0.1f, -2f);
            about7.add(doc8);
            document.add(about7);

            Paragraph measures = new Paragraph("*Замеры проводились прибором «Дальномер RGK D100». SN: ", fnt);
            // Measuring device serial number with line breaks and hyphens removed; getAnswer
            // returns "" when unanswered, so the line then ends after "SN: ".
            String serialNumber = getAnswer("device_sn").replace("\n", "").replace("-", "");
            Chunk test7s = new Chunk(serialNumber);
            measures.add(test7s);
            document.add(measures);

            // Photo-recording device, preferring the free-text *_other answer over the chosen
            // option, empty when neither is set.
            String photofixationDevice = getAnswerWithFallbackKey("photofixation_device_other", "photofixation_device", "");
            Paragraph photoFixation = new Paragraph("фотофиксация осуществлялась на " + photofixationDevice, fnt);

            document.add(photoFixation);

            // Time stamped when rendering, unlike the header date taken in the constructor.
            // Coordinates come from SingleLocationService's last known location and are printed as
            // the raw latitude and longitude doubles.
            String datetimeStr = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
            Location lastLoc = SingleLocationService.getLastLocation(context);
            Paragraph dateAndTime = new Paragraph("Дата и время: " + datetimeStr +
                    ", координаты " + lastLoc.getLatitude() + ", " + lastLoc.getLongitude(), fnt);
            document.add(dateAndTime);

            // Fixed notice stating that the results will be sent by email within three working
            // days of registering the commissioning request.
            Paragraph measureResults = new Paragraph("Результаты осмотра будут направлены по адресу электронной почты, " +
                    "указанной в заявлении при получении разрешения на ввод объекта в эксплуатацию не позднее " +
                    "3-х рабочих дней со дня регистрации заявки на ввод объекта в эксплуатацию в ГИС УГД МО.", fnt);

            document.add(measureResults);

            // Heading for the developer's (client's) representative, with 8 points before and
            // after.
            Paragraph prz = new Paragraph("Представитель застройщика(заказчика):", fnt);
            prz.setSpacingAfter(8);
            prz.setSpacingBefore(8);
            document.add(prz);

            // Signature block of three columns in widths 2:1:1: position, signature line and name,
            // then a caption row. Six cells fill exactly two rows.
            PdfPTable subscribe = new PdfPTable(3);
            subscribe.setSpacingAfter(16);
            subscribe.setWidthPercentage(100);
            subscribe.setWidths(new int[]{2, 1, 1});
            Chunk doljnost = null;
            // The user's stored comment is printed as the position text; when
            // MAStringUtils.isEmpty reports it empty, a fixed default title is used instead.
            String comment = User.getInstance().getComment(context);
            if (MAStringUtils.isEmpty(comment)) {
                comment = "Консультант отдела осмотра №2       ГБУ МО «СтройЭксперт» Главного управления Госстройнадзора МО";
            }

            doljnost = new Chunk(comment, fnt);
            doljnost.setUnderline(0.1f, -2f);
            Phrase podr1 = new Phrase(doljnost);
            PdfPCell ok2 = new PdfPCell(podr1);
            ok2.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_CENTER);
            ok2.setBorder(0);
            subscribe.addCell(ok2);

            // Signature line: 0.1 points thick, 90 percent of the cell width, default color, drawn
            // 2 points below the text line.
            LineSeparator ls = new LineSeparator(0.1f, 90f, null, 6, -2f);
            Paragraph p24 = new Paragraph("", fnt);
            // p24 is reused in two cells of the receipt table below, so changing it changes all
            // three signature lines.
            p24.add(ls);
            p24.setAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
            PdfPCell podr2 = new PdfPCell(p24);
            podr2.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
            podr2.setBorder(0);
            subscribe.addCell(podr2);

            // Representative's name from getUserName, underlined like the other filled-in values.
            Chunk name2 = new Chunk(getUserName(), fnt);
            name2.setUnderline(0.1f, -2f);
            Phrase podr3 = new Phrase(name2);
            PdfPCell ok3 = new PdfPCell(podr3);
            ok3.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
            ok3.setBorder(0);
            subscribe.addCell(ok3);

            // Caption row under the three signature cells: "(position)", "(signature)", "(surname,
            // initials)".
            PdfPCell ok41 = new PdfPCell(new Paragraph("(должность)", font2));
            ok41.setBorder(0);
            ok41.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_CENTER);
            subscribe.addCell(ok41);
            PdfPCell ok4 = new PdfPCell(new Paragraph("(подпись)", font2));
            ok4.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_CENTER);
            ok4.setBorder(0);
            subscribe.addCell(ok4);
            PdfPCell ok5 = new PdfPCell(new Paragraph("(фамилия, инициалы)", font2));
            ok5.setBorder(0);
            subscribe.addCell(ok5);
            document.add(subscribe);

            // Receipt table with four columns in widths 3:2:3:1. Its eight cells form two rows:
            // label, two signature lines, blank; then blank, "(signature)", "(surname, initials)",
            // blank.
            PdfPTable podpis = new PdfPTable(4);
            podpis.setWidthPercentage(100);
            podpis.setWidths(new int[]{3, 2, 3, 1});

            // "A copy of the act was received by:"
            Chunk t4 = new Chunk("Копию акта получил:", fnt);
            PdfPCell ok7 = new PdfPCell(new Phrase(t4));
            ok7.setBorder(0);
            podpis.addCell(ok7);

            Chunk t5 = new Chunk("               ", fnt);
            t5.setUnderline(0.1f, 0f);

            PdfPCell ok8 = new PdfPCell(p24);
            ok8.setBorder(0);
            ok8.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
            podpis.addCell(ok8);

            Chunk t6 = new Chunk("            ", fnt);
            t6.setUnderline(0.1f, 0f);

            PdfPCell ok9 = new PdfPCell(p24);
            ok9.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
            ok9.setBorder(0);
            podpis.addCell(ok9);

            PdfPCell ok10 = new PdfPCell();
            ok10.setBorder(0);
            podpis.addCell(ok10);

            PdfPCell ok11 = new PdfPCell();
            ok11.setBorder(0);
            podpis.addCell(ok11);

            Chunk t7 = new Chunk("        (подпись)", font2);
            PdfPCell ok13 = new PdfPCell(new Phrase(t7));
            ok13.setBorder(0);
            podpis.addCell(ok13);

            Chunk t8 = new Chunk("     (фамилия, инициалы)", font2);
            PdfPCell ok14 = new PdfPCell(new Phrase(t8));
            ok14.setBorder(0);
            podpis.addCell(ok14);

            PdfPCell ok15 = new PdfPCell();
            ok15.setBorder(0);
            podpis.addCell(ok15);

            document.add(podpis);


            // Closing writes out the finished PDF; createdFilePath keeps the path assigned before
            // rendering.
            document.close();
        } catch (Exception e) {
            // The stream is closed here only on failure, since document.close is never reached in
            // that case.
            System.out.println("TEST1 ERROR CREATING PDF");
            e.printStackTrace();
            createdFilePath = null;
            if (pdfOut != null) {
                try {
                    pdfOut.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }

    }

    /**
     * Five columns: a caption, then values from the town-planning plan, building permit, project
     * and technical plan. The header row starts with an empty cell over the caption column. Each
     * helper call adds one full five-cell row; its second argument is only a key suffix, so row
     * order is set by call order, not by that number.
     */
    public PdfPTable getEconomicTable() {
        PdfPTable table1 = new PdfPTable(5);
        table1.setWidthPercentage(100);
        table1.addCell("");
        table1.addCell(new Phrase("ГПЗУ", fnt));
        table1.addCell(new Phrase("Разрешение на строительство", fnt));

        table1.addCell(new Phrase("Проект", fnt));
        table1.addCell(new Phrase("Технический план", fnt));

        addLineToEconomicTable(table1, "Общая площадь объекта:", "1");
        addLineToEconomicTable(table1, "Строительный объем:", "10");

        addLineToEconomicTable(table1, "Площадь застройки:", "4");
        addLineToEconomicTable(table1, "Количество этажей:", "5");
        addLineToEconomicTable(table1, "в т.ч. подземных:", "6");
        addLineToEconomicTable(table1, "Максимальная высота здания:", "7");
        addLineToEconomicTable(table1, "Протяженность линейного объекта:", "8");
        addLineToEconomicTable(table1, "Прочее:", "9");
        addLineToEconomicTable(table1, "Номер ИСОГД:", "11");

        return table1;
    }

    /**
     * Example: num "4" reads gpzu_4, rs_4, project_4 and tech_plan_4 in that column order; each
     * missing answer shows EMPTY_LINE. Five cells per call keep the rows aligned with the five
     * columns.
     */
    private void addLineToEconomicTable(PdfPTable table, String caption, String num) {
        table.addCell(new Phrase(caption, fnt));
        table.addCell(new Phrase(getAnswerOrEmptyLine("gpzu_" + num), fnt));
        table.addCell(new Phrase(getAnswerOrEmptyLine("rs_" + num), fnt));
        table.addCell(new Phrase(getAnswerOrEmptyLine("project_" + num), fnt));
        table.addCell(new Phrase(getAnswerOrEmptyLine("tech_plan_" + num), fnt));
    }

    /**
     * Four columns: indicator name, unit of measure, design norm value and actual value, with one
     * row per indicator.
     */
    private PdfPTable getEnergyTable() {
        PdfPTable table2 = new PdfPTable(4);
        table2.setWidthPercentage(100);
        table2.addCell(new Phrase("Наименование показателя", fnt));
        table2.addCell(new Phrase("Единица измерения", fnt));
        table2.addCell(new Phrase("Нормативное значение показателя по проекту", fnt));
        table2.addCell(new Phrase("Фактическое значение показателей", fnt));

        addLineToEnergyTable(table2, "Класс энергоэффективности здания", "1");
        addLineToEnergyTable(table2, "Удельный расход тепловой энергии на 1 кв.м площади", "2");
        addLineToEnergyTable(table2, "Материалы утепления наружных ограждающих конструкций", "3");
        addLineToEnergyTable(table2, "Заполнение световых проемов", "4");

        return table2;
    }

    /**
     * Row "2" puts a fixed unit text in the second column instead of reading ei_2; every other row
     * reads ei_<num>. The last two cells read nz_<num> and fz_<num>.
     */
    private void addLineToEnergyTable(PdfPTable table, String charact, String num) {
        table.addCell(new Phrase(charact, fnt));
        if (num.equalsIgnoreCase("2")) {
            table.addCell(new Phrase("кДж/(м3*°C*сут)", fnt));
        } else {
            table.addCell(new Phrase(getAnswerOrEmptyLine("ei_" + num), fnt));
        }
        table.addCell(new Phrase(getAnswerOrEmptyLine("nz_" + num), fnt));
        table.addCell(new Phrase(getAnswerOrEmptyLine("fz_" + num), fnt));
    }

    /**
     * Four columns: resource supply type, meter name, design quantity and actual quantity.
     */
    private PdfPTable getControlTable() {
        PdfPTable table = new PdfPTable(4);

        table.setWidthPercentage(100);
        table.addCell(new Phrase("Вид подачи ресурса", fnt));
        table.addCell(new Phrase("Наименование прибора учёта", fnt));
        table.addCell(new Phrase("Количество по проекту (шт.)", fnt));
        table.addCell(new Phrase("Фактическое количество (шт.)", fnt));

        addLineToControlTable(table, "Электроснабжение", "1");
        addLineToControlTable(table, "Теплоснабжение", "2");
        addLineToControlTable(table, "Газоснабжение", "3");
        addLineToControlTable(table, "Водоснабжение", "4");
        addLineToControlTable(table, "Водоотведение", "5");

        return table;
    }

    /**
     * Example: num "3" reads name_3, quantity_3 and fact_3; four cells per call match the four
     * columns.
     */
    private void addLineToControlTable(PdfPTable table, String caption, String num) {
        table.addCell(new Phrase(caption, fnt));
        table.addCell(new Phrase(getAnswerOrEmptyLine("name_" + num), fnt));
        table.addCell(new Phrase(getAnswerOrEmptyLine("quantity_" + num), fnt));
        table.addCell(new Phrase(getAnswerOrEmptyLine("fact_" + num), fnt));
    }

    /**
     * Parses dd.MM.yyyy with Joda-Time. The day comes out unpadded (a day field of 07 gives "7"),
     * the year as plain digits, and the month as the full name printed by the MMMM pattern in the
     * default locale. If parsing fails the error is printed and all three fields stay null.
     */
    public ParsedDate getParsedDate(String date) {
        ParsedDate parsedDate = new ParsedDate();
        DateTimeFormatter df = DateTimeFormat.forPattern("dd.MM.yyyy");
        DateTimeFormatter mn = DateTimeFormat.forPattern("MMMM");
        try {
            DateTime dateTime = df.parseDateTime(date);
            parsedDate.day = dateTime.dayOfMonth().getAsText();
            parsedDate.year = "" + dateTime.getYear();
            parsedDate.month = mn.print(dateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedDate;
    }


    /**
     * Act number from the "code" answer, "" when unanswered; there is no correction key for it.
     */
    public String getCodeValue() {
        String code = getAnswer("code");
        return code;
    }

    private String getConstructionAddress() {
        String address = getAnswerWithFallbackKey("correction_construction_address", "construction_address", "");
        return address;
    }

    private String getPostAddress() {
        String postAddress = getAnswerWithFallbackKey("correction_post_address", "post_address", "");
        return postAddress;
    }

    private String getCommandDate() {
        String commandDate = getAnswerWithFallbackKey("correction_date", "date", "");
        return commandDate;
    }

    private String getCommandCode() {
        String commandCode = getAnswerWithFallbackKey("correction_number", "number", "");
        return commandCode;
    }

    private String getObjectChecked() {
        String checkedObjName = getAnswerWithFallbackKey("correction_name_object", "name_object", "");
        return checkedObjName;
    }

    /**
     * The scenario path returns "" when no Answer exists and otherwise strips line breaks and
     * hyphens from the text; the report path returns the stored value unchanged, or "" when empty.
     */
    private String getWorkType() {
        String vidRabot = "";
        if (scenario != null) {
            Element element = getElementForKey("job_type");
            Answer answer = Answer.getAnswerFromElement(context, element, reportId);
            if (answer == null) {
                return "";
            }
            vidRabot = answer.getAnswerAsTextValue().replace("\n", "").replace("-", "");
        } else if (answers != null) {
            vidRabot = getRepAnswerValForKey("job_type");
            if (MAStringUtils.isEmpty(vidRabot)) {
                vidRabot = "";
            }
        }
        return vidRabot;
    }

    /**
     * Joins the organization name and documentation code, each preferring its correction_ key. The
     * scenario path adds a space whenever a code Answer exists, even with empty text; the report
     * path adds " " + code only when the code is non-empty. Name "A" and code "B" give "A B".
     */
    private String getProjectDocumentationOrganization() {
        String projectDocOrg = "";
        if (scenario != null) {
            Element element = getElementForKey("correction_name_project_documentation_organization");
            Answer answer = Answer.getAnswerFromElement(context, element, reportId);
            if (answer == null || MAStringUtils.isEmpty(answer.getAnswerAsTextValue())) {
                element = getElementForKey("name_project_documentation_organization");
                answer = Answer.getAnswerFromElement(context, element, reportId);
            }
            element = getElementForKey("correction_code_project_documentation");
            Answer answer2 = Answer.getAnswerFromElement(context, element, reportId);
            if (answer2 == null || MAStringUtils.isEmpty(answer2.getAnswerAsTextValue())) {
                element = getElementForKey("code_project_documentation");
                answer2 = Answer.getAnswerFromElement(context, element, reportId);
            }
            String projectDocName = answer == null ? "" : answer.getAnswerAsTextValue();
            String codeStr = answer2 == null ? "" : " " + answer2.getAnswerAsTextValue();
            projectDocOrg = projectDocName + codeStr;
        } else if (answers != null) {
            String projectDocName = getRepAnswerValForKey("correction_name_project_documentation_organization");
            if (MAStringUtils.isEmpty(projectDocName)) {
                projectDocName = getRepAnswerValForKey("name_project_documentation_organization");
                if (MAStringUtils.isEmpty(projectDocName)) {
                    projectDocName = "";
                }
            }
            String codeStrRep = getRepAnswerValForKey("correction_code_project_documentation");
            if (MAStringUtils.isEmpty(codeStrRep)) {
                codeStrRep = getRepAnswerValForKey("code_project_documentation");
                if (MAStringUtils.isEmpty(codeStrRep)) {
                    codeStrRep = "";
                }
            }
            projectDocOrg = projectDocName + (MAStringUtils.isEmpty(codeStrRep) ? "" : " " + codeStrRep);
        }
        return projectDocOrg;
    }

    private String getProjectExpertiseOrganization() {
        String expertOrgName = getAnswerWithFallbackKey("correction_name_expert_organization", "name_expert_organization", "");
        return expertOrgName;
    }

    /**
     * Same join as getProjectDocumentationOrganization for the expert opinion date and number,
     * each preferring its correction_ key. Date "D" with no number gives "D" in the report path;
     * in the scenario path a space follows whenever a number Answer exists.
     */
    private String getProjectExpertiseDateNumber() {
        String datazakl = "";
        if (scenario != null) {
            Element element = getElementForKey("correction_date_expert_opinion");
            Answer answer = Answer.getAnswerFromElement(context, element, reportId);
            if (answer == null || MAStringUtils.isEmpty(answer.getAnswerAsTextValue())) {
                element = getElementForKey("date_expert_opinion");
                answer = Answer.getAnswerFromElement(context, element, reportId);
            }
            element = getElementForKey("correction_number_expert_opinion");
            Answer answer2 = Answer.getAnswerFromElement(context, element, reportId);
            if (answer2 == null || MAStringUtils.isEmpty(answer2.getAnswerAsTextValue())) {
                element = getElementForKey("number_expert_opinion");
                answer2 = Answer.getAnswerFromElement(context, element, reportId);
            }
            String dateStr = answer == null ? "" : answer.getAnswerAsTextValue();
            String numberStr = answer2 == null ? "" : " " + answer2.getAnswerAsTextValue();
            datazakl = dateStr + numberStr;
        } else if (answers != null) {
            String dateStr = getRepAnswerValForKey("correction_date_expert_opinion");
            if (MAStringUtils.isEmpty(dateStr)) {
                dateStr = getRepAnswerValForKey("date_expert_opinion");
                if (MAStringUtils.isEmpty(dateStr)) {
                    dateStr = "";
                }
            }
            String numberStrRep = getRepAnswerValForKey("correction_number_expert_opinion");
            if (MAStringUtils.isEmpty(numberStrRep)) {
                numberStrRep = getRepAnswerValForKey("number_expert_opinion");
                if (MAStringUtils.isEmpty(numberStrRep)) {
                    numberStrRep = "";
                }
            }
            datazakl = dateStr + (MAStringUtils.isEmpty(numberStrRep) ? "" : " " + numberStrRep);
        }
        return datazakl;
    }

    private String getBuilderApprovedData() {
        String zast = getAnswerWithFallbackKey("correction_date_project_documentation", "date_project_documentation", "");
        return zast;
    }

    /**
     * Picks one kind of land title document in fixed priority: rent contract (corrected, then
     * base), ownership certificate (corrected, then base), then other documents. Returns {docs,
     * type}, with docs sized 3, 2 or 3 for types 1, 2 and 3 and empty for type 0. Missing parts
     * become "", so create can read every slot of the chosen type.
     */
    private Object[] getOwnerDocs() {
        String vidPravaIt;
        String dogovorAryendyDate;
        String arendDogNum;
        String doData;
        String svid;
        String date;
        String num;
        String docname;
        ArrayList<String> docs = new ArrayList<>();
        Integer type = 0;
        if (scenario != null) {
            Element element = getElementForKey("correction_rent_contract_date");
            Answer correctionRentDate = Answer.getAnswerFromElement(context, element, reportId); // CORR DATE ARENDY
            // A corrected rent date Answer that merely exists selects type 1, even with empty
            // text, which then fills the date slot with ""; the base rent date below must be
            // non-empty to be chosen.
            if (correctionRentDate != null) {
                Element element2 = getElementForKey("correction_rent_contract_number");
                Answer correctionRentNumber = Answer.getAnswerFromElement(context, element2, reportId);
                Element element3 = getElementForKey("correction_rent_contract_date_last");
                Answer correctionRentDateLast = Answer.getAnswerFromElement(context, element3, reportId); // CORR DATE ARENDY DO
                type = 1;
                if (!MAStringUtils.isEmpty(correctionRentDate.getAnswerAsTextValue())) {
                    dogovorAryendyDate = correctionRentDate.getAnswerAsTextValue();
                    docs.add(dogovorAryendyDate);
                } else {
                    docs.add("");
                }

                if (correctionRentNumber != null && !MAStringUtils.isEmpty(correctionRentNumber.getAnswerAsTextValue())) {
                    arendDogNum = correctionRentNumber.getAnswerAsTextValue();
                    docs.add(arendDogNum);
                } else {
                    docs.add("");
                }

                if (correctionRentDateLast != null && !MAStringUtils.isEmpty(correctionRentDateLast.getAnswerAsTextValue())) {
                    doData = correctionRentDateLast.getAnswerAsTextValue();
                    docs.add(doData);
                } else {
                    docs.add("");
                }
            } else {
                // ARENDA USUAL
                Element element1 = getElementForKey("rent_contract_date");
                Answer rentDate = Answer.getAnswerFromElement(context, element1, reportId);
                if (rentDate != null && !MAStringUtils.isEmpty(rentDate.getAnswerAsTextValue())) {
                    Element element2 = getElementForKey("rent_contract_number");
                    Answer rentNumber = Answer.getAnswerFromElement(context, element2, reportId);
                    Element element3 = getElementForKey("rent_contract_date_last");
                    Answer rentDateLast = Answer.getAnswerFromElement(context, element3, reportId);
                    type = 1;
                    if (!MAStringUtils.isEmpty(rentDate.getAnswerAsTextValue())) {
                        dogovorAryendyDate = rentDate.getAnswerAsTextValue();
                        docs.add(dogovorAryendyDate);
                    } else {
                        docs.add("");
                    }

                    if (rentNumber != null && !MAStringUtils.isEmpty(rentNumber.getAnswerAsTextValue())) {
                        arendDogNum = rentNumber.getAnswerAsTextValue();
                        docs.add(arendDogNum);
                    } else {
                        docs.add("");
                    }

                    if (rentDateLast != null && !MAStringUtils.isEmpty(rentDateLast.getAnswerAsTextValue())) {
                        doData = rentDateLast.getAnswerAsTextValue();
                        docs.add(doData);
                    } else {
                        docs.add("");
                    }

                } else {
                    // SOB
                    Element element4 = getElementForKey("correction_proprietary_date");
                    Answer correctionProprietaryDate = Answer.getAnswerFromElement(context, element4, reportId);
                    // As with rent, an existing corrected ownership date Answer alone selects type
                    // 2, with "" for any empty part.
                    if (correctionProprietaryDate != null) {
                        type = 2;
                        if (!MAStringUtils.isEmpty(correctionProprietaryDate.getAnswerAsTextValue())) {
                            vidPravaIt = correctionProprietaryDate.getAnswerAsTextValue();
                            docs.add(vidPravaIt);
                        } else {
                            docs.add("");
                        }
                        Element element2 = getElementForKey("correction_proprietary_number");
                        Answer correctionProprietaryNumber = Answer.getAnswerFromElement(context, element2, reportId);
                        if (correctionProprietaryNumber != null && !MAStringUtils.isEmpty(correctionProprietaryNumber.getAnswerAsTextValue())) {
                            svid = correctionProprietaryNumber.getAnswerAsTextValue();
                            docs.add(svid);
                        } else {
                            docs.add("");
                        }
                    } else {
                        // SOB USUAL
                        element1 = getElementForKey("proprietary_date");
                        Answer sobDate = Answer.getAnswerFromElement(context, element1, reportId);
                        if (sobDate != null && !MAStringUtils.isEmpty(sobDate.getAnswerAsTextValue())) {
                            type = 2;
                            if (!MAStringUtils.isEmpty(sobDate.getAnswerAsTextValue())) {
                                vidPravaIt = sobDate.getAnswerAsTextValue();
                                docs.add(vidPravaIt);
                            } else {
                                docs.add("");
                            }

                            Element element2 = getElementForKey("proprietary_number");
                            Answer sobNum = Answer.getAnswerFromElement(context, element2, reportId);
                            if (sobNum != null && !MAStringUtils.isEmpty(sobNum.getAnswerAsTextValue())) {
                                svid = sobNum.getAnswerAsTextValue();
                                docs.add(svid);
                            } else {
                                docs.add("");
                            }
                        } else {
                            // DRUGIE DOCS
                            Element element5 = getElementForKey("other_docs_name");
                            Answer correctionOtherDocsName = Answer.getAnswerFromElement(context, element5, reportId);
                            // Other documents first need a non-empty name. Otherwise the same key
                            // is read again below, and any existing Answer, empty or not, selects
                            // type 3 with "" as the name; no Answer leaves type 0.
                            if (correctionOtherDocsName != null && !MAStringUtils.isEmpty(correctionOtherDocsName.getAnswerAsTextValue())) {
                                type = 3;
                                if (!MAStringUtils.isEmpty(correctionOtherDocsName.getAnswerAsTextValue())) {
                                    docname = correctionOtherDocsName.getAnswerAsTextValue();
                                    docs.add(docname);
                                } else {
                                    docs.add("");
                                }

                                Element element6 = getElementForKey("other_docs_date");
                                Answer correctionOtherDocsDate = Answer.getAnswerFromElement(context, element6, reportId);
                                if (correctionOtherDocsDate != null && !MAStringUtils.isEmpty(correctionOtherDocsDate.getAnswerAsTextValue())) {
                                    date = correctionOtherDocsDate.getAnswerAsTextValue();
                                    docs.add(date);
                                } else {
                                    docs.add("");
                                }

                                Element element7 = getElementForKey("other_docs_number");
                                Answer correctionOtherDocsNumber = Answer.getAnswerFromElement(context, element7, reportId);
                                if (correctionOtherDocsNumber != null && !MAStringUtils.isEmpty(correctionOtherDocsNumber.getAnswerAsTextValue())) {
                                    num = correctionOtherDocsNumber.getAnswerAsTextValue();
                                    docs.add(num);
                                } else {
                                    docs.add("");
                                }
                            } else {
                                // DRUGIE DOCS USUAL
                                Element element6 = getElementForKey("other_docs_name");
                                Answer otherDocsName = Answer.getAnswerFromElement(context, element6, reportId);
                                if (otherDocsName != null) {
                                    type = 3;
                                    if (!MAStringUtils.isEmpty(otherDocsName.getAnswerAsTextValue())) {
                                        docname = otherDocsName.getAnswerAsTextValue();
                                        docs.add(docname);
                                    } else {
                                        docs.add("");
                                    }
                                    Element element7 = getElementForKey("other_docs_date");
                                    Answer otherDocsDate = Answer.getAnswerFromElement(context, element7, reportId);
                                    if (otherDocsDate != null && !MAStringUtils.isEmpty(otherDocsDate.getAnswerAsTextValue())) {
                                        date = otherDocsDate.getAnswerAsTextValue();
                                        docs.add(date);
                                    } else {
                                        docs.add("");
                                    }
                                    Element element8 = getElementForKey("other_docs_number");
                                    Answer otherDocsNum = Answer.getAnswerFromElement(context, element8, reportId);
                                    if (otherDocsNum != null && !MAStringUtils.isEmpty(otherDocsNum.getAnswerAsTextValue())) {
                                        num = otherDocsNum.getAnswerAsTextValue();
                                        docs.add(num);
                                    } else {
                                        docs.add("");
                                    }
                                } else {
                                    type = 0;
                                }
                            }
                        }
                    }
                }
            }
        } else if (answers != null) {
            // Report path: the same priority order, but each kind is chosen only when its date or
            // name is non-empty; the remaining parts come straight from the list, "" when empty.
            dogovorAryendyDate = getRepAnswerValForKey("correction_rent_contract_date");
            if (!MAStringUtils.isEmpty(dogovorAryendyDate)) {
                arendDogNum = getRepAnswerValForKey("correction_rent_contract_number");
                doData = getRepAnswerValForKey("correction_rent_contract_date_last");
                type = 1;
                docs.add(dogovorAryendyDate);
                if (!MAStringUtils.isEmpty(arendDogNum)) {
                    docs.add(arendDogNum);
                } else {
                    docs.add("");
                }
                if (!MAStringUtils.isEmpty(doData)) {
                    docs.add(doData);
                } else {
                    docs.add("");
                }
            } else {
                dogovorAryendyDate = getRepAnswerValForKey("rent_contract_date");
                if (!MAStringUtils.isEmpty(dogovorAryendyDate)) {
                    arendDogNum = getRepAnswerValForKey("rent_contract_number");
                    doData = getRepAnswerValForKey("rent_contract_date_last");
                    type = 1;
                    docs.add(dogovorAryendyDate);
                    if (!MAStringUtils.isEmpty(arendDogNum)) {
                        docs.add(arendDogNum);
                    } else {
                        docs.add("");
                    }
                    if (!MAStringUtils.isEmpty(doData)) {
                        docs.add(doData);
                    } else {
                        docs.add("");
                    }
                } else {
                    vidPravaIt = getRepAnswerValForKey("correction_proprietary_date");
                    if (!MAStringUtils.isEmpty(vidPravaIt)) {
                        svid = getRepAnswerValForKey("correction_proprietary_number");
                        type = 2;
                        docs.add(vidPravaIt);
                        if (!MAStringUtils.isEmpty(svid)) {
                            docs.add(svid);
                        } else {
                            docs.add("");
                        }
                    } else {
                        vidPravaIt = getRepAnswerValForKey("proprietary_date");
                        if (!MAStringUtils.isEmpty(vidPravaIt)) {
                            svid = getRepAnswerValForKey("proprietary_number");
                            type = 2;
                            docs.add(vidPravaIt);
                            if (!MAStringUtils.isEmpty(svid)) {
                                docs.add(svid);
                            } else {
                                docs.add("");
                            }
                        } else {
                            docname = getRepAnswerValForKey("other_docs_name");
                            if (!MAStringUtils.isEmpty(docname)) {
                                date = getRepAnswerValForKey("other_docs_date");
                                num = getRepAnswerValForKey("other_docs_number");
                                type = 3;
                                docs.add(docname);
                                if (!MAStringUtils.isEmpty(date)) {
                                    docs.add(date);
                                } else {
                                    docs.add("");
                                }
                                if (!MAStringUtils.isEmpty(num)) {
                                    docs.add(num);
                                } else {
                                    docs.add("");
                                }
                            } else {
                                docname = getRepAnswerValForKey("other_docs_name");
                                if (!MAStringUtils.isEmpty(docname)) {
                                    date = getRepAnswerValForKey("other_docs_date");
                                    num = getRepAnswerValForKey("other_docs_number");
                                    type = 3;
                                    docs.add(docname);
                                    if (!MAStringUtils.isEmpty(date)) {
                                        docs.add(date);
                                    } else {
                                        docs.add("");
                                    }
                                    if (!MAStringUtils.isEmpty(num)) {
                                        docs.add(num);
                                    } else {
                                        docs.add("");
                                    }
                                } else {
                                    type = 0;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Neither source is set, so type 0 with an empty list and no document line in the PDF.
            type = 0;
        }
        // type is boxed into the Object array; create casts the first entry back to
        // ArrayList<String> and the second to int.
        return new Object[]{docs, type};
    }

    private String getCadaster() {
        // Cadastral number, corrected value first, "" when neither key is answered.
        String kadastrNumArendParen = getAnswerWithFallbackKey("correction_kadastr", "kadastr", "");
        return kadastrNumArendParen;
    }

    private String getCityBuildOrg() {
        String gradostrOrg = getAnswerWithFallbackKey("correction_town_planning_organization", "town_planning_organization", "");
        return gradostrOrg;
    }

    /**
     * Town-planning plan date and number. The scenario path always puts a space between them, so
     * with neither answered it returns " "; the report path adds the space only before a non-empty
     * number and returns "" when both are empty.
     */
    private String getCityBuildDateNumber() {
        String podarDate = "";
        if (scenario != null) {
            Element element = getElementForKey("correction_town_planning_date");
            Answer date = Answer.getAnswerFromElement(context, element, reportId);
            if (date == null || MAStringUtils.isEmpty(date.getAnswerAsTextValue())) {
                element = getElementForKey("town_planning_date");
                date = Answer.getAnswerFromElement(context, element, reportId);
            }
            element = getElementForKey("correction_town_planning_number");
            Answer number = Answer.getAnswerFromElement(context, element, reportId);
            if (number == null || MAStringUtils.isEmpty(number.getAnswerAsTextValue())) {
                element = getElementForKey("town_planning_number");
                number = Answer.getAnswerFromElement(context, element, reportId);
            }
            String dateStr = date == null ? "" : date.getAnswerAsTextValue();
            String numberStr = number == null ? "" : number.getAnswerAsTextValue();
            podarDate = dateStr + " " + numberStr;
        } else if (answers != null) {
            String dateStr = getRepAnswerValForKey("correction_town_planning_date");
            if (MAStringUtils.isEmpty(dateStr)) {
                dateStr = getRepAnswerValForKey("town_planning_date");
                if (MAStringUtils.isEmpty(dateStr)) {
                    dateStr = "";
                }
            }
            String numberStr = getRepAnswerValForKey("correction_town_planning_number");
            if (MAStringUtils.isEmpty(numberStr)) {
                numberStr = getRepAnswerValForKey("town_planning_number");
                if (MAStringUtils.isEmpty(numberStr)) {
                    numberStr = "";
                }
            }
            podarDate = dateStr + (MAStringUtils.isEmpty(numberStr) ? "" : " " + numberStr);
        }
        return podarDate;
    }

    private String getCityBuildPermission() {
        String raz = getAnswerWithFallbackKey("correction_building_resolution_organization", "building_resolution_organization", "");
        return raz;
    }

    /**
     * Building permit date, number and expiry, each preferring its correction_ key. Both paths
     * join the three with single spaces regardless of blanks: date "D", number "N" and no expiry
     * give "D N ".
     */
    private String getCityBuildPermissionDateNumber() {
        String op1 = "";
        if (scenario != null) {
            Element element = getElementForKey("correction_building_resolution_date");
            Answer date0 = Answer.getAnswerFromElement(context, element, reportId);
            if (date0 == null || MAStringUtils.isEmpty(date0.getAnswerAsTextValue())) {
                element = getElementForKey("building_resolution_date");
                date0 = Answer.getAnswerFromElement(context, element, reportId);
            }
            element = getElementForKey("correction_building_resolution_number");
            Answer number = Answer.getAnswerFromElement(context, element, reportId);
            if (number == null || MAStringUtils.isEmpty(number.getAnswerAsTextValue())) {
                element = getElementForKey("building_resolution_number");
                number = Answer.getAnswerFromElement(context, element, reportId);
            }
            element = getElementForKey("correction_building_resolution_last_date");
            Answer lastDate = Answer.getAnswerFromElement(context, element, reportId);
            if (lastDate == null || MAStringUtils.isEmpty(lastDate.getAnswerAsTextValue())) {
                element = getElementForKey("building_resolution_last_date");
                lastDate = Answer.getAnswerFromElement(context, element, reportId);
            }
            String date0Str = date0 == null ? "" : date0.getAnswerAsTextValue();
            String numberStr = number == null ? "" : number.getAnswerAsTextValue();
            String lastDateStr = lastDate == null ? "" : lastDate.getAnswerAsTextValue();
            op1 = date0Str + " " + numberStr + " " + lastDateStr;
        } else if (answers != null) {
            String date0Str = getRepAnswerValForKey("correction_building_resolution_date");
            if (MAStringUtils.isEmpty(date0Str)) {
                date0Str = getRepAnswerValForKey("building_resolution_date");
                if (MAStringUtils.isEmpty(date0Str)) {
                    date0Str = "";
                }
            }
            String numberStr = getRepAnswerValForKey("correction_building_resolution_number");
            if (MAStringUtils.isEmpty(numberStr)) {
                numberStr = getRepAnswerValForKey("building_resolution_number");
                if (MAStringUtils.isEmpty(numberStr)) {
                    numberStr = "";
                }
            }
            String lastDateStr = getRepAnswerValForKey("correction_building_resolution_last_date");
            if (MAStringUtils.isEmpty(lastDateStr)) {
                lastDateStr = getRepAnswerValForKey("building_resolution_last_date");
                if (MAStringUtils.isEmpty(lastDateStr)) {
                    lastDateStr = "";
                }
            }
            op1 = date0Str + " " + numberStr + " " + lastDateStr;
        }
        return op1;
    }

    private String getTechPlan() {
        String tech5 = getAnswerWithFallbackKey("correction_tech_plan_organization", "tech_plan_organization", "");
        return tech5;
    }

    /**
     * Technical plan date and number, each preferring its correction_ key; both paths always join
     * them with one space, so with nothing answered the result is " ".
     */
    private String getTechPlanDate() {
        String techPlanDate = "";
        if (scenario != null) {
            Element element = getElementForKey("correction_tech_plan_date");
            Answer date = Answer.getAnswerFromElement(context, element, reportId);
            if (date == null || MAStringUtils.isEmpty(date.getAnswerAsTextValue())) {
                element = getElementForKey("tech_plan_date");
                date = Answer.getAnswerFromElement(context, element, reportId);
            }
            element = getElementForKey("correction_tech_plan_number");
            Answer number = Answer.getAnswerFromElement(context, element, reportId);
            if (number == null || MAStringUtils.isEmpty(number.getAnswerAsTextValue())) {
                element = getElementForKey("tech_plan_number");
                number = Answer.getAnswerFromElement(context, element, reportId);
            }
            String dateStr = date == null ? "" : date.getAnswerAsTextValue();
            String numberStr = number == null ? "" : number.getAnswerAsTextValue();
            techPlanDate = dateStr + " " + numberStr;
        } else if (answers != null) {
            String dateStr = getRepAnswerValForKey("correction_tech_plan_date");
            if (MAStringUtils.isEmpty(dateStr)) {
                dateStr = getRepAnswerValForKey("tech_plan_date");
                if (MAStringUtils.isEmpty(dateStr)) {
                    dateStr = "";
                }
            }
            String numberStr = getRepAnswerValForKey("correction_tech_plan_number");
            if (MAStringUtils.isEmpty(numberStr)) {
                numberStr = getRepAnswerValForKey("tech_plan_number");
                if (MAStringUtils.isEmpty(numberStr)) {
                    numberStr = "";
                }
            }
            techPlanDate = dateStr + " " + numberStr;
        }
        return techPlanDate;
    }

    private String getElektroOks() {
        // This getter and those down to getStructureRoof prefer the free-text *_other answer over
        // the chosen option and return "" when both are empty.
        String eloks = getAnswerWithFallbackKey("electro_oks_other", "electro_oks", "");
        return eloks;
    }

    private String getGasOks() {
        String gazOks = getAnswerWithFallbackKey("gaz_oks_other", "gaz_oks", "");
        return gazOks;
    }

    private String getWarmOks() {
        String teploOks = getAnswerWithFallbackKey("teplo_oks_other", "teplo_oks", "");
        return teploOks;
    }

    private String getWaterOks() {
        String waterOks = getAnswerWithFallbackKey("water_oks_other", "water_oks", "");
        return waterOks;
    }

    private String getSewerageOks() {
        String sewerageOks = getAnswerWithFallbackKey("sewerage_oks_other", "sewerage_oks", "");
        return sewerageOks;
    }

    private String getElevatorOks() {
        String elevator = getAnswerWithFallbackKey("elevator_other", "elevator", "");
        return elevator;
    }

    private String getStructureFoundation() {
        String foundation = getAnswerWithFallbackKey("foundation_other", "foundation", "");
        return foundation;
    }

    private String getStructureBearings() {
        String bearings = getAnswerWithFallbackKey("bearing_structures_other", "bearing_structures", "");
        return bearings;
    }

    private String getStructureProtection() {
        String protection = getAnswerWithFallbackKey("protecting_construction_other", "protecting_construction", "");
        return protection;
    }

    private String getStructureRoof() {
        String roof = getAnswerWithFallbackKey("roof_type_other", "roof_type", "");
        return roof;
    }

    /**
     * Returns the first non-empty answer of keyCorr and then key, else defaultValue. Example:
     * keyCorr unanswered and key "X" gives "X"; both empty gives defaultValue. With neither
     * scenario nor answers set, defaultValue is returned directly.
     */
    private String getAnswerWithFallbackKey(String keyCorr, String key, String defaultValue) {
        if (scenario != null) {
            Element element = getElementForKey(keyCorr);
            Answer answer = Answer.getAnswerFromElement(context, element, reportId);
            if (answer != null && !MAStringUtils.isEmpty(answer.getAnswerAsTextValue())) {
                return answer.getAnswerAsTextValue();
            }
            element = getElementForKey(key);
            answer = Answer.getAnswerFromElement(context, element, reportId);
            if (answer != null && !MAStringUtils.isEmpty(answer.getAnswerAsTextValue())) {
                return answer.getAnswerAsTextValue();
            }
            return defaultValue;
        } else if (answers != null) {
            String value = getRepAnswerValForKey(keyCorr);
            if (MAStringUtils.isEmpty(value)) {
                value = getRepAnswerValForKey(key);
                if (MAStringUtils.isEmpty(value)) {
                    return defaultValue;
                }
            }
            return value;
        }
        return defaultValue;
    }

    /**
     * Default "" suits fields embedded in running text, where a blank should add nothing.
     */
    private String getAnswer(String key) {
        return getAnswer(key, "");
    }

    /**
     * Default EMPTY_LINE suits table cells, where a blank should still show a dash.
     */
    private String getAnswerOrEmptyLine(String key) {
        return getAnswer(key, EMPTY_LINE);
    }

    /**
     * Single-key lookup with no correction fallback. An Answer whose text MAStringUtils.isEmpty
     * reports empty counts as missing and gives defaultVal.
     */
    private String getAnswer(String key, String defaultVal) {
        if (scenario != null) {
            Element element = getElementForKey(key);
            Answer answer = Answer.getAnswerFromElement(context, element, reportId);
            if (answer != null && !MAStringUtils.isEmpty(answer.getAnswerAsTextValue())) {
                return answer.getAnswerAsTextValue();
            }
            return defaultVal;
        } else if (answers != null) {
            String value = getRepAnswerValForKey(key);
            if (MAStringUtils.isEmpty(value)) {
                return defaultVal;
            }
            return value;
        }
        return defaultVal;
    }

    /**
     * Linear scan in list order: with duplicate question keys the first match wins, and an absent
     * key returns "". Callers only reach it in branches where answers is non-null.
     */
    private String getRepAnswerValForKey(String key) {
        for (ReportAnswer repAnswer : answers) {
            if (repAnswer.question.equals(key)) {
                return repAnswer.value;
            }
        }
        return "";
    }

    /**
     * Null names become "", so with neither name stored the result is a single space, and with
     * only a last name it starts with a space.
     */
    private String getUserName() {
        String firstName = User.getInstance().getFirstName(context);
        if (firstName == null) {
            firstName = "";
        }
        String lastName = User.getInstance().getLastName(context);
        if (lastName == null) {
            lastName = "";
        }
        return firstName + " " + lastName;
    }

    private String getAdditionalSpaces(int strValLength) {
        int spacesBye75Very4 = MAX_LENGTH - strValLength;
        String spaces75 = "";

        if (spacesBye75Very4 > 0) {
            int additional75 = spacesBye75Very4 - 0;
            StringBuilder builder75 = new StringBuilder();
            for (int i2 = 0; i2 < additional75; i2++) {
                builder75.append(" ");
            }
            spaces75 = "" + builder75.toString();
        }

        return spaces75;
    }

    // pads the text with spaces so the underlined line spans the page width
    private String getAdditionalSpaces(String strVall) {

        // Measures the text in the body font fnt, so it needs create to have assigned fnt. The
        // cast applies before the division: a gap of 401.7 points becomes 401 and then 200 spaces.
        // Text 520 points wide or wider gets no padding.
        float spaceByVery4 = MAX_WIDTH_POINTS - new Chunk(strVall, fnt).getWidthPoint();
        String spaceByVery5 = "";
        if (spaceByVery4 > 0){
            int half = (int)spaceByVery4/2;
            StringBuilder builder75 = new StringBuilder();
            for (int i2 = 0; i2 < half; i2++) {
                builder75.append(" ");
            }
            spaceByVery5 = "" + builder75.toString();
        }
        return spaceByVery5;
    }

    /**
     * Walks the scenario steps in order and asks each StepQuestion for the key; other step types
     * are skipped, the first match wins and null means no step has it. It needs scenario to be
     * non-null, and every caller checks that first.
     */
    private Element getElementForKey(String key) {
        for (int i = 0; i < scenario.getSteps().size(); i++) {
            if (scenario.getSteps().get(i) instanceof StepQuestion) {
                StepQuestion stepQuestion = (StepQuestion) scenario.getSteps().get(i);
                Element element = stepQuestion.getElement(key);
                if (element != null) {
                    return element;
                }
            }
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Runs on AsyncTask's worker thread. The font copy must come first, because create reads
        // the copied files and the dir it assigns.
        fillFromAssets();
        create();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // AsyncTask calls this on the main thread once doInBackground returns, so the callback
        // runs there.
        super.onPostExecute(aVoid);
        // createdFilePath is null if create fails, for example because a font did not load. The
        // callback runs either way.
        callback.onPdfCreated(createdFilePath);
    }

    /**
     * Text parts filled by getParsedDate; all three stay null when parsing fails.
     */
    class ParsedDate {
        String day;
        String month;
        String year;
    }


}
