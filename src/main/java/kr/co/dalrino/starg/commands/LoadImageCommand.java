/*
 * Shows a placeholder drawable on an ImageView as soon as the command is built and, when executed,
 * fetches and decodes the image at a URL through the Fresco image pipeline, then puts the result
 * on that same view. The decoded bitmap is copied and carried through a DelayedCommand whose
 * completion listener sets it on the view, while a failed fetch puts the placeholder back.
 */
package kr.co.dalrino.starg.commands;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.SimpleCommand;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class LoadImageCommand extends SimpleCommand {

    String url;
    ImageView imageView;
    int placeHolderRes;

    public LoadImageCommand(String url, ImageView imageView, int placeRes) {
        this.url = url;
        this.imageView = imageView;
        this.placeHolderRes = placeRes;

        // A resource id of 0 means no placeholder, so the view is left untouched both here and in
        // the failure callback.
        if (placeRes != 0) {
            imageView.setImageResource(placeRes);
        }

    }

    @Override
    public void execute() {
        // A null or empty URL skips the fetch entirely, so the view keeps whatever the constructor
        // set.
        if (url != null && url.length() != 0) {
            ImageRequest request=ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
            // Passing null as the caller context is allowed; the returned data source yields
            // closeable image references that BaseBitmapDataSubscriber unwraps into a Bitmap for
            // the callbacks below.
            DataSource<CloseableReference<CloseableImage>>dataSource=Fresco.getImagePipeline().fetchDecodedImage(request,null);
            // Callbacks are delivered on the UI thread through UiThreadImmediateExecutorService,
            // which the ImageView calls inside them require.
            dataSource.subscribe(new BaseBitmapDataSubscriber(){
                @Override
                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                    // Hand a copy over through a short delay before setting it on the view; the
                    // pipeline releases its own bitmap once this callback returns.
                    DelayedCommand command = new DelayedCommand(1L);
                    // A null result is forwarded as null data, so the listener calls
                    // setImageBitmap with null and the view ends up with no image.
                    command.setData(bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false));
                    command.setOnCommandResult(new Command.OnCommandCompletedListener() {
                        @Override
                        public void onCommandCompleted(Command command) {
                            final Bitmap btm = (Bitmap) command.getData();
                            imageView.setImageBitmap(btm);
                        }
                    });
                    command.execute();
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    if (placeHolderRes != 0) {
                        imageView.setImageResource(placeHolderRes);
                    }
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }
    }

    @Override
    public void cancel() {

    }

}
