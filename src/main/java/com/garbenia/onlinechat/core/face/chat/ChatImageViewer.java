/*
 * Builds preview thumbnails for images in chat messages and opens the full-size viewer when one is
 * tapped. Fill adds an ImageView to a message's FlowLayout for each original URL whose preview is
 * already in ChatImagesDB. It records which message owns which URLs and which views, and queues
 * the remaining URLs. A single-thread worker requests a snippet for each queued URL, and
 * SetPreview stores the result and refills the layout pooled for that URL. A tap serialises the
 * recorded messages' images into JSON and hands ImageViewer the tapped one's position;
 * ClearPoolView drops every pool and map when the chat's username changes.
 */
package com.garbenia.onlinechat.core.face.chat;

import android.content.Intent;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.ImageViewer;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.BuildVars;
import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.db.ChatImagesDB;
import com.garbenia.onlinechat.core.face.chat.struct.StructPreviewImage;
import com.garbenia.onlinechat.core.query.API;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apmem.tools.layouts.FlowLayout;

public class ChatImageViewer {
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static ChatImageViewer Instance = null;
    /**
     * Maps an original URL whose preview was missing to the layout waiting for it. It holds one
     * layout per URL, so a later Fill for the same URL replaces the earlier layout. It is used by
     * Fill and by the UI-thread refill in SetPreview.
     */
    private final Map<String, FlowLayout> poolFlowLayout = new HashMap<>();  // todo: разобраться куда лучше его ложить: в синглтоне или в синглтоне адаптера чата

    /**
     * Filled by getImageView and emptied only by ClearPoolView, so entries for views that leave
     * the screen stay until the chat changes.
     */
    private final SparseArray<StructPreviewImage> previewByImageView = new SparseArray<>();  // превью по hashCode ImageView для обработки кликов

    /**
     * Lock taken by the writers of imagesMap and imagesMapIdByIv and by the position lookup in
     * getPositionFromImagesMap.
     */
    private final Object syncImagesMap = new Object();
    private final LongSparseArray<SparseArray<String>> imagesMap = new LongSparseArray<>();  // id сообщения -> ссылки на оригиналы картинок
    /**
     * Maps an ImageView hashCode to the id of the message whose Fill created that view; a tap uses
     * it to find where the preview sits.
     */
    private final SparseArray<Long> imagesMapIdByIv = new SparseArray<>();
    /**
     * FIFO queue of originals that have no preview, drained by previewMaker. Its own monitor
     * guards both the queue and previewMaker.isWork.
     */
    private final List<StructPreviewImage> makeImagePreview = new ArrayList<>();
    private final ImagePreviewMaker previewMaker = new ImagePreviewMaker();
    /**
     * A single thread, so snippet requests run one at a time in queue order.
     */
    private final ExecutorService es = Executors.newFixedThreadPool(1);
    private String username = "";  // если этот параметр изменился, значит чат покинут и нужно почистить все пуллы

    private final Comparator<Long> sortMessagesIds = (arg0, arg1) -> (!arg0.equals(arg1) && arg0 > arg1 ? 1 : 0);

    /**
     * Takes a snippet response, where 'snipurl' is the preview, 'id' the original URL and
     * 'image_size' the [width, height] pair. The sizes are scaled by 1.5 before they are stored.
     */
    public void SetPreview(MyJSONObject snippet){
        if(!BuildVars.IMAGE_PREVIEW){
            return;
        }

        String previewUrl = snippet.Get_str("snipurl");
        String originalUrl = snippet.Get_str("id");

        MyJSONArray size = snippet.Get_arr("image_size");
        int width = size.Get_int(0, 0);
        int height = size.Get_int(1, 0);
        // Compound assignment on an int truncates, so 200x101 becomes 300x151 (151.5 is cut down).
        width *= 1.5;
        height *= 1.5;

        // A size read as 0 or an empty URL means nothing is stored and no layout is refilled.
        if(originalUrl.isEmpty() || previewUrl.isEmpty() || width == 0 || height == 0){
            return;
        }

        // Stored before the refill so the ChatImagesDB.GetPreview lookup inside Fill finds it.
        ChatImagesDB.AddPreview(new StructPreviewImage(originalUrl, previewUrl, width, height));

        // Fill adds views and reads poolFlowLayout, so the lookup and the refill are posted to the
        // UI thread. The layout leaves the pool once refilled, so a second snippet for the same
        // original adds nothing more.
        AndroidUtilities.runOnUIThread(() -> {
            if(poolFlowLayout.get(originalUrl) != null){
                Fill(poolFlowLayout.remove(originalUrl), originalUrl);
            }
        });
    }

    /**
     * Records the original URLs shown in one message and skips any URL already recorded for it.
     * internalKey restarts at 1 on each call and advances only for URLs that are added, so
     * ['a','b','a'] on an empty entry gives {1:'a', 2:'b'}.
     */
    private void setImagesMap(long messageId, List<String> images){  // при добавлении проверять добавившийся relation на уникальность
        if(!BuildVars.IMAGE_PREVIEW){
            return;
        }

        synchronized (syncImagesMap){
            int internalKey = 0;
            for(String url : images){
                // Fetched again on each iteration so the duplicate check sees URLs added earlier
                // in this same call.
                SparseArray<String> toAddIntoImagesMap = imagesMap.get(messageId);
                if(toAddIntoImagesMap == null){
                    toAddIntoImagesMap = new SparseArray<>();
                }

                boolean isAdd = true;
                if(toAddIntoImagesMap.size() > 0){
                    for(int n = 0; n < toAddIntoImagesMap.size(); n++){
                        if(url.equals(toAddIntoImagesMap.get(toAddIntoImagesMap.keyAt(n), ""))){
                            isAdd = false;
                            break;
                        }
                    }
                }

                if(isAdd){
                    toAddIntoImagesMap.put(++internalKey, url);
                }

                imagesMap.put(messageId, toAddIntoImagesMap);
            }
        }
    }

    /**
     * Links a created ImageView to its message so a tap can find that message's place in the image
     * list.
     */
    private void setImagesMap(ImageView imageView, long messageId){
        if(!BuildVars.IMAGE_PREVIEW){
            return;
        }

        synchronized (syncImagesMap){
            imagesMapIdByIv.put(imageView.hashCode(), messageId);
        }
    }

    private void clearImagesMap(){
        if(!BuildVars.IMAGE_PREVIEW){
            return;
        }

        synchronized (syncImagesMap){
            imagesMap.clear();
            imagesMapIdByIv.clear();
        }
    }

    /**
     * Snapshot of all message ids, sorted with sortMessagesIds; getPositionFromImagesMap and
     * getImagesMap both walk this list.
     */
    private List<Long> getMessagesIds(){
        List<Long> result = new ArrayList<>();

        if(!BuildVars.IMAGE_PREVIEW){
            return result;
        }

        synchronized (imagesMap){
            for(int n = 0; n < imagesMap.size(); n++){
                result.add(imagesMap.keyAt(n));
            }
        }

        Collections.sort(result, sortMessagesIds);
        return result;
    }

    private void printImagesMap(){
        if(!BuildVars.IMAGE_PREVIEW){
            return;
        }

        List<Long> messagesIds = getMessagesIds();
        synchronized (imagesMap){
            for(long messageId : messagesIds){
                SparseArray<String> toAddIntoImagesMap = imagesMap.get(messageId);
                for(int n = 0; n < toAddIntoImagesMap.size(); n++){
                }
            }
        }
    }

    /**
     * Returns the id of every message that recorded originalUrl, in imagesMap key order
     * (LongSparseArray keeps keys ascending). The inner break adds each id at most once.
     */
    private List<Long> getMessagesIds(String originalUrl){
        List<Long> messagesIds = new ArrayList<>();

        if(!BuildVars.IMAGE_PREVIEW){
            return messagesIds;
        }

        synchronized (imagesMap){
            for(int n = 0; n < imagesMap.size(); n++){
                Long key = imagesMap.keyAt(n);
                SparseArray<String> relations = imagesMap.get(key);
                for(int m = 0; m < relations.size(); m++){
                    if(originalUrl.equals(relations.get(relations.keyAt(m), ""))){
                        messagesIds.add(key);
                        break;
                    }
                }
            }
        }

        return messagesIds;
    }

    /**
     * Flattens all messages' images in the order from getMessagesIds and returns the tapped
     * image's index in that flat list, or -1 when the view or the URL is not recorded. For
     * example, if message 10 holds 2 images and message 20 holds 1, and the ids come as 10 then
     * 20, tapping message 20's image counts 0 and 1 for message 10, then returns 2.
     */
    private int getPositionFromImagesMap(ImageView imageView, StructPreviewImage structPreviewImage){
        if(!BuildVars.IMAGE_PREVIEW){
            return -1;
        }

        printImagesMap();
        Long messageId;

        // получить id сообщения, к которому относится ImageView
        synchronized (syncImagesMap){
            messageId = imagesMapIdByIv.get(imageView.hashCode());
        }

        // -1 when the view was not created by Fill since the last clear.
        if(messageId == null){
            return -1;
        }

        // получить отсортированный список всех id
        List<Long> messagesIds = getMessagesIds();
        synchronized (syncImagesMap){
            int position = -1;
            for(int n = 0; n < messagesIds.size(); n++){
                if(messageId.equals(messagesIds.get(n))){
                    SparseArray<String> images = imagesMap.get(messageId);
                    if(images != null){
                        for(int m = 0; m < images.size(); m++){
                            position++;
                            if(structPreviewImage.originalUrl.equals(images.get(images.keyAt(m), ""))){
                                return position;
                            }
                        }
                    }
                }else{
                    SparseArray<String> images = imagesMap.get(messagesIds.get(n));
                    if(images != null){
                        for(int m = 0; m < images.size(); m++){
                            position++;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Builds the JSON array passed to ImageViewer, with one {preview, original} object for each
     * recorded non-empty URL. It walks the messages and their images in the same order as
     * getPositionFromImagesMap. A URL without a stored preview gets an empty preview string.
     */
    private MyJSONArray getImagesMap(){
        List<Long> messagesIds = getMessagesIds();
        MyJSONArray toSendToVo = MyJSONArray.create();
        if(!BuildVars.IMAGE_PREVIEW){
            return toSendToVo;
        }

        synchronized (imagesMap){
            for(Long messageId : messagesIds){
                SparseArray<String> images = imagesMap.get(messageId);
                if(images == null){
                    continue;
                }

                for(int n = 0; n < images.size(); n++){
                    String orUrl = images.get(images.keyAt(n), "");
                    if(!orUrl.isEmpty()){
                        StructPreviewImage vo = ChatImagesDB.GetPreview(orUrl);
                        if(vo != null){
                            toSendToVo.Put(MyJSONObject.create().Put("preview", vo.previewUrl).Put("original", vo.originalUrl));
                        }else{
                            toSendToVo.Put(MyJSONObject.create().Put("preview", "").Put("original", orUrl));
                        }
                    }
                }
            }
        }

        return toSendToVo;
    }

    /**
     * Creates a sized, clickable placeholder for a preview and registers it in previewByImageView.
     * It returns null when the struct lacks a preview URL or a size, and Fill then skips that URL.
     */
    private ImageView getImageView(StructPreviewImage structPreviewImage){
        if(!BuildVars.IMAGE_PREVIEW){
            return null;
        }

        if(structPreviewImage == null || structPreviewImage.previewUrl.isEmpty() || structPreviewImage.previewWidth == 0 || structPreviewImage.previewHeight == 0){
            return null;
        }

        ImageView imageView = new ImageView(App.applicationContext);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(structPreviewImage.previewWidth, structPreviewImage.previewHeight);
        // The right and bottom margins space the thumbnails apart as FlowLayout wraps them.
        params.rightMargin = (int)App.applicationContext.getResources().getDimension(R.dimen.padding_bubble_image_viewer);
        params.bottomMargin = params.rightMargin;
        imageView.setLayoutParams(params);
        // The gray fill shows until Glide draws the preview.
        imageView.setBackgroundResource(R.color.gray_5);


        imageView.setOnClickListener(v -> {
            ImageView iv = (ImageView)v;
            // Looked up by the clicked view's hashCode, so after ClearPoolView empties the map a
            // tap finds nothing and does nothing.
            StructPreviewImage struct = previewByImageView.get(iv.hashCode());
            if(struct == null){
                return;
            }

            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity.
            Intent intent = new Intent(App.applicationContext, ImageViewer.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("images", getImagesMap().toString())
                    .putExtra("position", getPositionFromImagesMap(iv, struct));

            App.applicationContext.startActivity(intent);
        });

        previewByImageView.put(imageView.hashCode(), structPreviewImage);

        return imageView;
    }

    /**
     * Refill after a preview arrives. It draws this URL into the layout once, under the newest
     * message that recorded it, with updateChatAfterFind set so imagesMap is not written again.
     * The chat list's redraw that follows shows it in the other messages' rows.
     */
    private void Fill(FlowLayout flowLayout, String originalUrl){
        if(!BuildVars.IMAGE_PREVIEW){
            return;
        }

        List<Long> messagesIds = getMessagesIds(originalUrl);

        if(!messagesIds.isEmpty()) {
            Fill(messagesIds.get(messagesIds.size() - 1), flowLayout, Arrays.asList(originalUrl), true);
        }
    }

    /**
     * Draws the previews for one message's images into flowLayout and returns View.VISIBLE if at
     * least one view was added, else View.GONE, for the caller to apply. URLs with no stored
     * preview are queued for a snippet request. Their layout is pooled so that SetPreview can
     * refill it later.
     */
    int Fill (long messageId, FlowLayout flowLayout, List<String> images, boolean updateChatAfterFind){
        if(!BuildVars.IMAGE_PREVIEW){
            return View.GONE;
        }

        if(flowLayout == null || images == null || images.isEmpty()){
            return View.GONE;
        }

        if(!updateChatAfterFind){  // если updateChatAfterFind значит что запросили Fill чтобы выбрать новую пачку превьюшек и проапдейтить их в экране чата. В такой ситуации мы не пересохраняем уже имеющиеся imagesMap иначе там наплодятся дубли и в итоге будут проблемы при отображении нескольких картинок в одном сообщении
            setImagesMap(messageId, images);
        }

        List<String> noExists = new ArrayList<>();
        boolean conditionOfFindingData = false; // true - найдено хотя бы одно данное
        for(String url : images){
            if(url == null || url.isEmpty()){
                continue;
            }

            StructPreviewImage structPreviewImage = ChatImagesDB.GetPreview(url);
            if(structPreviewImage == null){
                noExists.add(url);
            }else{
                ImageView imageView = getImageView(structPreviewImage);
                if(imageView == null){
                    continue;
                }

                // Recorded before the view is added, so a tap can map the view back to messageId.
                setImagesMap(imageView, messageId);

                conditionOfFindingData = true;

                flowLayout.addView(imageView);

                // Glide first shows a half-resolution thumbnail, then cross-fades to the full
                // preview over 500 ms.
                Glide.with(App.applicationContext)
                        .load(structPreviewImage.previewUrl)
                        .thumbnail(0.5f)
                        .transition(DrawableTransitionOptions.withCrossFade(500))
                        .into(imageView);

                // On a refill this runs once for each image drawn, so the chat list redraws and
                // the other rows that show this URL pick up the stored preview.
                if(updateChatAfterFind && ChatAdapter.Instance != null){
                    ChatAdapter.Instance.notifyDataSetChanged();
                }
            }
        }

        if(!noExists.isEmpty()){
            for(String originalUrl : noExists){
                synchronized (makeImagePreview){
                    makeImagePreview.add(new StructPreviewImage(originalUrl));
                }

                poolFlowLayout.put(originalUrl, flowLayout);
            }

            // A worker is submitted only when none is running; a running worker picks up the URLs
            // just added on its next getCur.
            synchronized (makeImagePreview){
                if(!previewMaker.isWork){
                    es.submit(previewMaker);
                }
            }
        }

        return conditionOfFindingData ? View.VISIBLE : View.GONE;
    }

    /**
     * Resets every pool and map when a chat with a different username is opened. A null name
     * counts as empty, and because username starts empty, a first call with an empty or null name
     * clears nothing.
     */
    public void ClearPoolView(String username){
        if(!BuildVars.IMAGE_PREVIEW){
            return;
        }

        if(username == null){
            username = "";
        }

        if(!this.username.equals(username)){
            previewByImageView.clear();
            poolFlowLayout.clear();
            clearImagesMap();
            this.username = username;
        }
    }

    /**
     * Worker run on es: it pops queued originals one at a time and requests a snippet for each
     * until the queue is empty.
     */
    private class ImagePreviewMaker implements Runnable {
        boolean isWork = false;

        private StructPreviewImage getCur(){
            synchronized (makeImagePreview) {
                if(makeImagePreview.isEmpty()){
                    // Cleared under the lock Fill checks it in, so an original queued now gets a
                    // worker.
                    isWork = false;
                    return null;
                }

                StructPreviewImage result = makeImagePreview.get(0);
                makeImagePreview.remove(0);

                return result;
            }
        }

        @Override
        public void run() {
            // Set on the worker thread after submit. A Fill that arrives before this line sees
            // false and submits another task; the single thread runs that task afterwards, and it
            // finds an empty queue and stops.
            isWork = true;

            while (true){
                StructPreviewImage structPreviewImage = getCur();
                if(structPreviewImage == null){
                    break;
                }

                // The original URL is passed for both parameters.
                API.RequestSnippet(structPreviewImage.originalUrl, structPreviewImage.originalUrl);
            }
        }
    }

    /**
     * Lazily creates the shared instance; the second check inside the lock stops two threads from
     * each creating one.
     */
    public static ChatImageViewer getInstance(){
        ChatImageViewer localInstance = Instance;
        if(localInstance == null){
            synchronized (ChatImageViewer.class){
                localInstance = Instance;
                if(localInstance == null){
                    Instance = localInstance = new ChatImageViewer();
                }
            }
        }
        return localInstance;
    }

    private ChatImageViewer(){}
}
