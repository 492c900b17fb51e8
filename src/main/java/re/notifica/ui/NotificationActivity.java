/*
 * Shows a notification's layout and runs the reply flows that follow a notification action: a
 * camera photo reply, which may include a typed message, and a text-only keyboard reply.
 * onActivityResult and the send buttons read imageUri and pendingResult, so both have to be set
 * through the setters or public fields before those run. A camera result is decoded at a reduced
 * size picked by calculateSampleSize, rotated by the angle from getImageOrientation, and
 * compressed to JPEG. Those bytes are uploaded, and the returned filename becomes the media URL of
 * a reply. Both reply paths block with a progress dialog and finish the activity on success and on
 * failure.
 */
package re.notifica.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.action.Callback;
import re.notifica.model.NotificarePendingResult;
import re.notifica.util.Log;

public class NotificationActivity extends ActionBarActivity {

	private static final String TAG = NotificationActivity.class.getSimpleName();
	
	/**
	 * Upper bound on decoded pixels (640*480 = 307200); calculateSampleSize halves both dimensions
	 * until the decoded image fits under it.
	 */
	private static final int MAX_PIXELS = 640*480;

	/**
	 * Location of the camera output; its getPath() is passed as a file path to BitmapFactory and
	 * ExifInterface when the camera result arrives.
	 */
	public Uri imageUri;
	/**
	 * The notification and action being answered; every reply takes the notification id and the
	 * action label from it.
	 */
	public NotificarePendingResult pendingResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Fixed to portrait, so rotating the device does not recreate the activity during a reply.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// trick to force the devices with hardware menu buttons
		// to display the ActionBar's overflow menu button
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection on a private platform field; if the lookup or write throws, the exception
			// is only logged and menu behaviour is left as it was.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			Log.e(TAG, "could not disable menu key");
		}

		// The layout resource comes from the library's shared configuration rather than a fixed
		// resource of this class.
		setContentView(Notificare.shared().getNotificationLayout());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating items, so the menu shows only items that attached
		// fragments add.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the end-session call in onPause, so each visible period is logged as one
		// session.
		Notificare.shared().getEventLogger().logStartSession();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Notificare.shared().getEventLogger().logEndSession();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult");

		// Only the two camera request codes are handled; the keyboard variant adds a message field
		// to the photo reply, and any other request code is ignored.
		if (requestCode == Callback.REQUEST_CODE_CAMERA || requestCode == Callback.REQUEST_CODE_CAMERA_KEYBOARD) {
			if (resultCode == RESULT_OK) {

				final EditText messageField;
				// The plain camera layout has no message field, so messageField stays null there
				// and that reply carries only the media.
				if (requestCode == Callback.REQUEST_CODE_CAMERA_KEYBOARD) {
					
					setContentView(R.layout.notificare_callback_camera_keyboard);
					messageField = (EditText) findViewById(R.id.notificare_callback_message);
					messageField.setFocusable(true);

				} else {

					setContentView(R.layout.notificare_callback_camera);
					messageField = null;

				}

				
				ImageView myImage = (ImageView) findViewById(R.id.notificare_callback_image);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decode: options.outWidth and outHeight are filled in, no pixels are
				// allocated and the returned bitmap is null.
				options.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath(), options);

				// Example: a 2592x1944 photo (5038848 pixels) goes through sample sizes 1, 2 and
				// 4, all too large, and stops at 8, decoding to about 324x243.
				options.inSampleSize = calculateSampleSize(options);
				
				// If set to true, the decoder will return null (no bitmap), but the out... fields will still be set, allowing the caller to query the bitmap without having to allocate the memory for its pixels. 
				options.inJustDecodeBounds = false;
				
				// Second decode, with the sample size set, gives the reduced bitmap that is
				// actually used.
				bitmap = BitmapFactory.decodeFile(imageUri.getPath(), options);

				// rotate
				Matrix matrix = new Matrix();
				// Angle is 0 when the EXIF tag is absent or unreadable, so the matrix is then a
				// plain identity.
				matrix.setRotate(getImageOrientation(imageUri.getPath()));
				// For 90 or 270 degrees the new bitmap has width and height swapped relative to
				// the decoded one.
				Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

				final ByteArrayOutputStream output = new ByteArrayOutputStream();
				// JPEG at quality 80 into memory; these bytes are what is uploaded, while the
				// rotated bitmap is what is displayed.
				rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
				
				myImage.setImageBitmap(rotatedBmp);
				
				// Held in a final local so every click of the send button uploads the same bytes.
				final byte[] imageBytes = output.toByteArray();
				
				Button sendButton = (Button) findViewById(R.id.notificare_send_button);
				
				sendButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						final ProgressDialog progress = new ProgressDialog(NotificationActivity.this);
						progress.setTitle(R.string.notificare_action_progress);
						// Not cancelable, so only the upload and reply callbacks can dismiss it.
						progress.setCancelable(false);
						progress.show();
						
						// Upload is keyed by the notification id; on success the callback receives
						// the stored filename.
						Notificare.shared().uploadFile(
								pendingResult.getNotification().getNotificationId(),
								"image/jpeg",
								imageBytes, new NotificareCallback<String>() {
							
									public void onSuccess(String filename) {
										Log.d(TAG, "Upload created");
										
										HashMap<String, Object> data = new HashMap<String, Object>();
										// The message is added only in the keyboard variant, where
										// the field exists.
										if (messageField != null && messageField.getText() != null) {
											data.put("message", messageField.getText().toString());
										}
										// The media URL is a fixed storage base with the returned
										// filename appended unchanged.
										String mediaURL = "https://s3-eu-west-1.amazonaws.com/notificare-storage".concat(filename);
										data.put("media", mediaURL);
										
										// The reply's data map always holds "media" and, in the
										// keyboard variant, also "message".
										Notificare.shared().createReply(
												pendingResult.getNotification().getNotificationId(),
												pendingResult.getAction().getLabel(),
												data, new NotificareCallback<Boolean>() {
													
													public void onSuccess(Boolean result) {
														Log.d(TAG, "Reply logged");

														progress.dismiss();
														// The activity finishes whether the reply succeeds
														// or fails.
														NotificationActivity.this.finish();
													}
													
													public void onError(NotificareError error) {
														Log.e(TAG, "Error logging reply", error);

														progress.dismiss();
														NotificationActivity.this.finish();
													}
												}
												);
										
									}
									
									// On upload failure no reply is sent and the activity closes.
									public void onError(NotificareError error) {
										Log.e(TAG, "Error on upload", error);
										progress.dismiss();
										
										NotificationActivity.this.finish();
									}
								});
						
						
					}
				});
				
			} else if (resultCode == RESULT_CANCELED) {
				// Cancelled and failed results keep the current layout and only show a toast.
				Toast.makeText(this, "Action cancelled", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Failed to save image", Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Doubles a power-of-two sample size until pixels/(size*size) is at most MAX_PIXELS, using the
	 * dimensions from a bounds-only decode. Example: 1280x960 = 1228800 pixels; size 2 gives
	 * 307200, which is not above the limit, so 2 is returned.
	 */
	protected static int calculateSampleSize(BitmapFactory.Options options) {

		int resultingPixels = options.outHeight * options.outWidth;
		
		int sampleSize = 1;
		
		/*
		 * If sample size is 2, one pixel in the resulting image corresponds to approximately four pixels in the original image
		 * 
		 */
		
		while ((resultingPixels / (sampleSize*sampleSize)) > MAX_PIXELS) {
			sampleSize *= 2;
		}
		
		Log.d(TAG, "Reading bitmap image of " + options.outWidth + "x" + options.outHeight + " pixels with sampleSize " + sampleSize);
		return sampleSize;

	}

	/**
	 * Converts the EXIF orientation into clockwise degrees for a rotation matrix. Only the three
	 * pure rotation values map to 90, 180 or 270; normal, flipped and any other value give 0, and
	 * an unreadable file is logged and also gives 0.
	 */
	protected static int getImageOrientation(String imagePath){
		int rotate = 0;
		try {

			ExifInterface exif = new ExifInterface(imagePath);
			// A missing tag reads as ORIENTATION_NORMAL, which falls through the switch to 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

		} catch (IOException e) {
			Log.e(TAG, "couldn't read image file: " + e.getMessage());
		}
		
		return rotate;
	}
	
	public Uri getImageUri() {
		return imageUri;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	
	public NotificarePendingResult getPendingResult() {
		return pendingResult;
	}

	public void setPendingResult(NotificarePendingResult pendingResult) {
		this.pendingResult = pendingResult;
	}
	
	/**
	 * Switches to the keyboard layout, forces the soft keyboard open and wires the send button to
	 * post a text-only reply for pendingResult. The message is read when the button is clicked,
	 * and the activity finishes after either reply outcome.
	 */
	public void openKeyboard() {
	    setContentView(R.layout.notificare_callback_keyboard);
	    
	    Button sendButton = (Button) findViewById(R.id.notificare_send_button);

        // Keeps the soft keyboard shown as soon as this window has focus, so the user can type
        // without tapping the field.
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        sendButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                final ProgressDialog progress = new ProgressDialog(NotificationActivity.this);
                progress.setTitle(R.string.notificare_action_progress);
                progress.setCancelable(false);
                progress.show();
                       
                // send message back through API
                Log.d(TAG, "sending result of keyboard");
                
                HashMap<String, Object> data = new HashMap<String, Object>();
                EditText messageField = (EditText) findViewById(R.id.notificare_callback_message);
                // Text is read at click time, so whatever is in the field at that moment is sent.
                if (messageField.getText() != null) {
                    data.put("message", messageField.getText().toString());
                }
                
                Notificare.shared().createReply(
                        pendingResult.getNotification().getNotificationId(),
                        pendingResult.getAction().getLabel(),
                        data, new NotificareCallback<Boolean>() {
                            
                            public void onSuccess(Boolean result) {
                                Log.d(TAG, "Reply logged");

                                progress.dismiss();
                                NotificationActivity.this.finish();
                            }
                            
                            public void onError(NotificareError error) {
                                Log.e(TAG, "Error logging reply: " + error.getMessage(), error);

                                progress.dismiss();
                                NotificationActivity.this.finish();
                            }
                        }
                        );
                
            }
        });
	}

}
