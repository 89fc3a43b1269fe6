/*
 * Reads a card number and an expiry date from a card photo with ML Kit's on-device Latin text
 * recognizer, then reports them through a delegate. getCreditcardFields starts recognition
 * asynchronously. On success, the recognized lines go first to getCreditcardNumber, which may also
 * fill the shared expirationDate field when a date sits on the same line as the number. Only if no
 * date was found that way is each line then scanned with parseExpDate. formatCCResponseInfo turns
 * the shared cardNumber and expirationDate fields into the result map. A number line must pass a
 * length check, a grouping check, a digits check and the Luhn check, in that order.
 */
package com.milaren.aar;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CreditcardControl {
    /**
     * Callbacks for one recognition, called from the Play Services task listeners, which run on
     * the main thread by default. The document type and position given to getCreditcardFields are
     * passed back unchanged.
     */
    public interface CreditcardControlInterface{
        void didFinishRecognization(Map<String, String> recognitedData, Bitmap bitmap, String txtDocumentType, String documentPosition);
        void didFailWithError(String errorMessage, String txtDocumentType, String documentPosition);
    }

    private final static String LOG_TAG = "CreditcardControl";
    /**
     * Inclusive bounds on the digit count of a card number, not counting spaces. MIN_CC_LEN also
     * sets how long a line containing "/" must be before getCreditcardNumber searches it for a
     * date.
     */
    private static final int MIN_CC_LEN = 12;
    private static final int MAX_CC_LEN = 19;

    /**
     * Mutable copy of the caller's bitmap, handed to the delegate with the result.
     */
    private Bitmap bmpImage = null;

    /**
     * Written by getCreditcardNumber and by the success listener, then read by
     * formatCCResponseInfo. It holds "MM/yy" text such as "01/25", or "" when no date was found.
     */
    private String expirationDate = "";
    private String cardNumber = "";

    private String documentType = "";
    private String documentPosition = "";

    /**
     * Set while a success result is being handled, so a second delivery to the listener is ignored
     * until the first finishes; each new call to getCreditcardFields clears it.
     */
    private boolean isProcessing = false;

    public CreditcardControl() {}

    /**
     * Must be assigned before a recognition finishes, since both listeners call it without a null
     * check.
     */
    public CreditcardControlInterface creditcardInterfaceDelegate;

    /**
     * Starts one recognition and returns at once; the result arrives later through
     * creditcardInterfaceDelegate. An exception during setup, for example from a null bitmap, is
     * only logged, and no callback is made.
     */
    public void getCreditcardFields(String txtDocumentType, String documentPosition, Bitmap bmpImage){
        Log.d(LOG_TAG,"recognizeText - Called!");
        try{
            this.expirationDate = "";
            isProcessing = false;
            this.documentType = txtDocumentType;
            this.documentPosition = documentPosition;
            // The copy is mutable. Recognition reads the original bitmap, while the delegate
            // receives this copy.
            this.bmpImage = bmpImage.copy(bmpImage.getConfig(), true);

            // Rotation 0, so the image must already be upright for the text to be read.
            InputImage image = InputImage.fromBitmap(bmpImage, 0);
            TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

            recognizer.process(image)
                    .addOnSuccessListener(new OnSuccessListener<Text>() {
                        @Override
                        public void onSuccess(Text visionText) {
                            if(!isProcessing) {
                                isProcessing = true;
                                ArrayList<String> resultLines = new ArrayList<>();
                                Log.d(LOG_TAG,"recognize recognized successfully");

                                // Flattens blocks into lines in the order the recognizer returns
                                // them; both searches below walk this list from the top and keep
                                // the first match.
                                for (Text.TextBlock block : visionText.getTextBlocks()) {
                                    for (Text.Line line : block.getLines()) {
                                        resultLines.add(line.getText());
                                    }
                                }

                                if (resultLines.size() > 0) {
                                    // May set expirationDate as a side effect, which is why the
                                    // line scan below runs only while it is still empty.
                                    cardNumber = getCreditcardNumber(resultLines);

                                    if(expirationDate.isEmpty()){
                                        // try to search through each candidate
                                        for (int i = 0; i < resultLines.size(); i++) {
                                            String candidateText = resultLines.get(i);
                                            candidateText = candidateText.trim();

                                            Log.d(LOG_TAG,"Candidate Text length: " + candidateText.length());
                                            String expDate = parseExpDate(candidateText);
                                            if(!expDate.isEmpty()){
                                                expirationDate = expDate;
                                                break;
                                            }
                                        }

                                        if(expirationDate.isEmpty()){
                                            PASystem.paLog(LOG_TAG, "No Expiration Date Found!!!");
                                        }
                                    }
                                }

                                // A recognition that finds no card data still ends in
                                // didFinishRecognization, not didFailWithError.
                                Map<String, String> responseMap = formatCCResponseInfo();
                                creditcardInterfaceDelegate.didFinishRecognization(responseMap, CreditcardControl.this.bmpImage, documentType, CreditcardControl.this.documentPosition);
                                isProcessing = false;
                            }
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Task failed with an exception
                                    PASystem.paLog(LOG_TAG,"onFailure - Exception: " + e.getMessage());
                                    // Only a failure of the recognition task itself reaches this
                                    // path; parsing problems never do.
                                    creditcardInterfaceDelegate.didFailWithError(e.getMessage(), documentType, CreditcardControl.this.documentPosition);
                                }
                            });
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"getCreditcardFields - Exception: " + e.getMessage());
        }
    }

    /**
     * Splits the stored date at "/", so "01/25" gives expiryMonth "01" and expiryYear "25";
     * cardNumber is added as recognized, with its spaces kept. Empty values are left out, and an
     * exception is logged while the entries added so far are still returned.
     */
    private Map<String, String> formatCCResponseInfo(){
        Map<String, String> returnMAP = new HashMap<>();

        try{
            if(!TextUtils.isEmpty(cardNumber)){
                returnMAP.put("cardNumber", cardNumber);
            }

            if(!TextUtils.isEmpty(expirationDate)){
                String[] expDate = expirationDate.split("/");

                if(expDate.length >= 0) {
                    String expMonth =  expDate[0];
                    if(!TextUtils.isEmpty(expMonth)){
                        returnMAP.put("expiryMonth", expMonth);
                    }

                    if(expDate.length >= 1) {
                        String expYear =  expDate[1];
                        if(!TextUtils.isEmpty(expYear)){
                            returnMAP.put("expiryYear", expYear);
                        }
                    }
                }
            }
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"formatCCResponseInfo - Exception: " + e.getMessage());
        }
        return returnMAP;
    }

    /**
     * Returns the first line that passes all four checks, trimmed and with its spaces, or "" when
     * none does. A line that contains "/" and is longer than MIN_CC_LEN is first searched for a
     * date. When a date is found, it and everything after it are cut off, so the number before it
     * can still be checked. Example: "4111 1111 1111 1111 12/25" sets expirationDate to "12/25"
     * and is cut to "4111 1111 1111 1111". That passes with 16 digits, four groups, digits only
     * and a valid Luhn sum, so it is returned.
     */
    private String getCreditcardNumber(ArrayList<String> resultLines){
        try {
            for (int i = 0; i < resultLines.size(); i++) {
                String candidateText = resultLines.get(i);
                candidateText = candidateText.trim();
                Log.d(LOG_TAG, "Candidate Text length: " + candidateText.length());

                if(!TextUtils.isEmpty(candidateText)) {
                    // Lines made only of letters, such as a name, are skipped at once.
                    if(!containsOnlyLetters(candidateText)) {
                        if (candidateText.contains("/")
                                && candidateText.length() > MIN_CC_LEN
                                && expirationDate.isEmpty()) {
                            expirationDate = parseExpDate(candidateText);
                            Log.d(LOG_TAG, "Expiration Date Found!!!: " + expirationDate);

                            if (!expirationDate.isEmpty()) {
                                // If the cut leaves "", the length check accepts it but the
                                // pattern check then rejects it.
                                candidateText = removeExpDateFromText(candidateText).trim();
                            }
                        }

                        // step 1 - check field length
                        if (!isCClengthValid(candidateText)) {
                            PASystem.paLog(LOG_TAG, "Invalid card number length: " + candidateText.length());
                        } else {
                            // step 2 - check field pattern
                            if (isCCpatternValid(candidateText)) {
                                // step 3 - check digits only
                                if (isDigitsOnlyIgnoringToken(candidateText, " ")) {
                                    PASystem.paLog(LOG_TAG, "card number digits found");
                                    // step 4 - check Luhn algorithm
                                    if (checkDigits(candidateText)) {
                                        Log.d(LOG_TAG, "Check digit - Valid, creditcard number found!!!");
                                        return candidateText;
                                    } else {
                                        Log.d(LOG_TAG, "Check digit - Not valid card number!");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"getCreditcardNumber - Exception: " + e.getMessage());
        }

        Log.d(LOG_TAG, "NOT valid credit card number found!");
        return "";
    }

    /**
     * replaceAll treats tokenToIgnore as a regular expression; the only caller passes a single
     * space.
     */
    private boolean isDigitsOnlyIgnoringToken(String str, String tokenToIgnore) {
        try {
            return  TextUtils.isDigitsOnly(str.replaceAll(tokenToIgnore, ""));
        } catch (Exception e) {
            PASystem.paLog(LOG_TAG,"isDigitsOnlyIgnoringToken - Exception: " + e.getMessage());
            return  false;
        }
    }

    /**
     * Returns "MM/yy" text or "". A line with spaces is split at each single space and the pieces
     * are tried in order, with the first date winning; the whole line is then never tried, so "12
     * / 25" gives "". A line without spaces is tried as a whole, and only if it contains "/".
     * Example: "VALID THRU 09/27" is not letters-only because of its digits, so it splits into
     * "VALID", "THRU" and "09/27", and the third piece gives "09/27".
     */
    public String parseExpDate(String expDateText){
        String expirationDate = "";
        String delimiter = "/";

        try{
            if (TextUtils.isEmpty(expDateText)) {
                return  "";
            }

            if(containsOnlyLetters(expDateText)){
                return  "";
            }

            if(expDateText.contains(" ")){
                // step 1 - search between text block
                String[] splitedText = expDateText.split(" ");

                if(splitedText.length > 0){
                    for (int i = 0; i < splitedText.length; i++) {
                        String splittedText = splitedText[i];
                        expirationDate = getExpDateFromText(splittedText, delimiter);

                        if(!expirationDate.isEmpty()){
                            PASystem.paLog(LOG_TAG,"Same line with multiple text - Found expiration date: " + expirationDate);
                            break;
                        }else{
                            continue;
                        }
                    }
                }
                return expirationDate;
            }

            if(expDateText.contains(delimiter)){
                // step 2 - search single line for exp date
                expirationDate= getExpDateFromText(expDateText, delimiter);
                if(!expirationDate.isEmpty()){
                    PASystem.paLog(LOG_TAG,"Expiration date Found: " + expirationDate);
                }
            }
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"parseExpDate - Exception: " + e.getMessage());
        }

        return expirationDate;
    }

    /**
     * Takes up to two characters before the first delimiter and five in total, then validates
     * them. "EXP12/25" gives "12/25", and "1/25" gives "1/25", which is later padded to "01/25".
     * A four-digit year is cut to two digits first, so "12/2025" gives "12/25".
     */
    private String getExpDateFromText(String searchablelText, String delimiter){
        String expDate = "";
        try{
            if(TextUtils.isEmpty(searchablelText)){
                return "";
            }

            // step 1 - get first occurrence of the delimiter
            int indexOfSeparator = searchablelText.indexOf(delimiter);
            if (indexOfSeparator == -1) {
                return  "";
            }

            int textLenght = searchablelText.length();
            // Rejects text whose first delimiter is its last character, such as "12/".
            if(textLenght - indexOfSeparator < 2){
                return "";
            }

            // A four-digit year keeps only its last two digits, so "12/2025" is read as "12/25".
            if (textLenght - indexOfSeparator > 4 && TextUtils.isDigitsOnly(searchablelText.substring(indexOfSeparator + 1, indexOfSeparator + 5))) {
                // The two characters right after the delimiter are dropped. For "EXP12/2025" the
                // delimiter is at 5, "2025" is all digits, and the text becomes "EXP12/25".
                searchablelText = searchablelText.substring(0, indexOfSeparator + 1) + searchablelText.substring(indexOfSeparator + 3);
                // Only text after the delimiter was cut, so indexOfSeparator is still correct and
                // only the length needs updating.
                textLenght = searchablelText.length();
            }

            // step 2 - extract text around delimiter
            int startIndex = indexOfSeparator - 2;
            if(startIndex < 0){
                startIndex = 0;
            }

            // Clamped to the text, so "1/25" with start 0 yields the whole four characters.
            int endIndex = startIndex + 5;
            if (endIndex > textLenght) {
                endIndex = textLenght;
            }

            // step 3 - extract substring from text
            String candidateDate = searchablelText.substring(startIndex, endIndex);

            // step 4 - validate expiration date
            if(isValidExpDate(candidateDate)){
                expDate = formatExpDateCC(candidateDate);
            }
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"getExpDateFromText - Exception: " + e.getMessage());
        }

        return  expDate;
    }

    /**
     * Pads a one-character month or year to two digits, so "9/5" becomes "09/05". Text that does
     * not split into exactly two parts is returned unchanged.
     */
    public String formatExpDateCC(String expDate){
        try{
            String formattedExpDate = expDate;
            if(TextUtils.isEmpty(expDate)){
                return formattedExpDate;
            }

            String[] dateParts = expDate.split("/");

            if(dateParts.length == 2){
                String expMonth = dateParts[0];
                if(expMonth.length() < 2) {
                    expMonth = formatDateComponent(expMonth);
                }

                String expYear = dateParts[1];
                if(expYear.length() < 2) {
                    expYear = formatDateComponent(expYear);
                }

                formattedExpDate = String.format("%s/%s",expMonth, expYear);
            }

            return formattedExpDate;
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"formatExpDateCC - Exception: " + e.getMessage());
        }
        return  expDate;
    }

    /**
     * Pads only a single character: a positive value gets a leading zero ("7" becomes "07"). "0",
     * a non-digit (its parse failure is logged), or input of two or more characters gives "".
     */
    public String formatDateComponent(String dateComponent){
        String formattedDateComponent = "";
        try{
            if(TextUtils.isEmpty(dateComponent)){
                return  "";
            }

            int length = dateComponent.length();
            if(length < 2){
                DecimalFormat decformat = new DecimalFormat("00");
                int month =  Integer.parseInt(dateComponent);
                if(month > 0){
                    formattedDateComponent = decformat.format(month);
                }
            }
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"extractExpDate - Exception: " + e.getMessage());
        }
        return formattedDateComponent;
    }

    /**
     * Needs at least two parts around "/" and a start that a non-lenient "MM/yy" parser accepts.
     * "12/" fails the part count, and "13/25" fails the parser. Every parser rejection is logged
     * as an exception.
     */
    public boolean isValidExpDate(String expDate){
        try{
            if(TextUtils.isEmpty(expDate))
                return  false;

            String[] dateParts = expDate.split("/");
            if(dateParts.length < 2)
                return false;

            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy");
            dateFormat.setLenient(false);
            dateFormat.parse(expDate);

            return true;
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"isValidExpDate - Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Counts characters after removing spaces and accepts 12 to 19. Empty input returns true and
     * is left to the pattern check to reject.
     */
    private boolean isCClengthValid(String ccNumber) {
        try{
            if(!TextUtils.isEmpty(ccNumber)){
                String newSourceString = ccNumber.replaceAll(" ", "");

                if (newSourceString.length() < MIN_CC_LEN) {
                    return false;
                }

                if (newSourceString.length() > MAX_CC_LEN) {
                    return false;
                }
            }

            return true;
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"isCClengthValid - Exception: " + e.getMessage());
        }

        return false;
    }

    /**
     * Requires 3 to 5 groups split at single spaces, each at least three characters long. "4111
     * 1111 1111 1111" has four groups and passes. An unspaced "4111111111111111" is one group and
     * fails, and a double space creates an empty group that fails.
     */
    private boolean isCCpatternValid(String ccNumber){
        try{
            if(!TextUtils.isEmpty(ccNumber)) {
                String[] splittedText = ccNumber.split(" ");
                for (int i = 0; i < splittedText.length; i++) {
                    if (splittedText[i].length() > 2) {
                        continue;
                    } else {
                        return false;
                    }
                }

                // accept only 3 to 5 components
                if(splittedText.length >= 3 && splittedText.length <= 5) {
                    return true;
                }else{
                    PASystem.paLog(LOG_TAG,"Invalid card number components: " + splittedText.length);
                }
            }
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"isCCpatternValid - Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Luhn check on the text with spaces removed. Starting from the rightmost digit, every second
     * digit is doubled, and a doubled value above 9 becomes n % 10 + 1, so 14 becomes 5. The total
     * must be a multiple of ten. Any non-digit makes parseInt throw, and empty input returns
     * false.
     */
    public boolean checkDigits(String num) {
        try{
            if(TextUtils.isEmpty(num))
                return false;

            String newNumber = num.replaceAll(" ", "");

            int sum = 0;
            boolean alternate = false;
            for (int i = newNumber.length() - 1; i >= 0; i--) {
                int n = Integer.parseInt(newNumber.substring(i, i + 1));
                if (alternate) {
                    n *= 2;
                    if (n > 9) {
                        n = (n % 10) + 1;
                    }
                }
                sum += n;
                alternate = !alternate;
            }

            return (sum % 10 == 0);
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"checkDigits - Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Keeps only the text before the two characters that precede the first "/", which is the same
     * start the date window uses in getExpDateFromText. So "4111 1111 1111 1111 12/25" becomes
     * "4111 1111 1111 1111 ", which the caller trims. Returns "" when there is no "/" or when it
     * is the last character.
     */
    public String removeExpDateFromText(String searchablelText){
        String extractedText = "";
        try{
            if(TextUtils.isEmpty(searchablelText)){
                return "";
            }

            // step 1 - get first occurrence of the delimiter
            int indexOfSeparator = searchablelText.indexOf("/");
            if (indexOfSeparator == -1) {
                return "";
            }

            int textLenght = searchablelText.length();
            if(textLenght - indexOfSeparator < 2){
                return "";
            }

            // step 2 - keep the text before the date
            int startIndex = indexOfSeparator - 2;
            if(startIndex < 0) {
                startIndex = 0;
            }

            extractedText = searchablelText.substring(0, startIndex);
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"removeExpDateFromText - Exception: " + e.getMessage());
        }
        return  extractedText;
    }

    /**
     * Checks for ASCII letters only, after removing spaces: "VALID THRU" gives true, while any
     * digit, "/" or accented letter gives false, and empty input gives false.
     */
    private boolean containsOnlyLetters(String searchablelText) {
        try{
            if(TextUtils.isEmpty(searchablelText)){
                return false;
            }

            searchablelText = searchablelText.replaceAll(" ", "");
            return searchablelText.matches("[a-zA-Z]+");
        }catch (Exception e){
            PASystem.paLog(LOG_TAG,"containsOnlyLetters - Exception: " + e.getMessage());
        }
        return false;
    }
}
