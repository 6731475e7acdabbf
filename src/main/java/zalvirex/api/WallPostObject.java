/*
 * Renders one wall post as a compound view. The constructor inflates the layout and hides the
 * photo, link button and status line, and bind then fills in the text styling, linkified text,
 * photo or pending-photo status, link button and long-press menus. linkify lays clickable spans
 * over the text in four passes: web addresses, hashtags, mentions, then email addresses. Each pass
 * uses one of the nested ClickableSpan classes. Listeners capture bind's arguments and the shared
 * context field to open user, likes, full-photo or browser screens, so bind must run after
 * construction and can run again on the same view.
 */
package zalvirex.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WallPostObject extends LinearLayout {
	/**
	 * Context passed to the constructor. The menu and link listeners use it to start activities
	 * and check connectivity.
	 */
	Context context;
	/**
	 * bind overwrites all these fields; of them, only postDate is read back later, through
	 * WallPostObject.this in the likes intents.
	 */
	String postId = "";
	String postDate = "";
	String nickName = "";
	String text = "";
	String photoFlag = "";
	String fileName = "";
	String linkUrl = "";
	String linkLabel = "";
	String style = "";
    /**
     * Icon chosen from linkType in bind; any linkType other than "0" to "7" leaves it unchanged.
     */
    Drawable linkIcon = null;

	/**
	 * Child views found once in the constructor and reused by every bind.
	 */
	TextView postTextView;
	TextView extraInfoView;
	ImageView photoView;
	Button linkButton;

	public WallPostObject(Context context) {
		// Delegates with null attributes so code-created instances go through the same inflation
		// path as XML-created ones.
		this(context, null);
	}

	public WallPostObject(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes the inflated views children of this LinearLayout, which is what
		// lets the findViewById calls below find them.
		inflater.inflate(R.layout.wallpostobject, this, true);

		postTextView = findViewById(R.id.wposttext);
		extraInfoView  = findViewById(R.id.extrapostinfo);
		photoView  = findViewById(R.id.wpostimage);
		linkButton  = findViewById(R.id.wpostvideo);

		// Optional parts start hidden, and bind shows them only when the post has a photo, status
		// or link.
		photoView.setVisibility(View.GONE);
		linkButton.setVisibility(View.GONE);
		extraInfoView.setVisibility(View.GONE);
	}

	/**
	 * Every string argument that is compared with equals must be non-null. A null value throws
	 * inside the try, so the catch at the end logs it and the remaining steps are skipped. Final
	 * parameters are captured by the listeners created here.
	 */
	public void bind(String postId, final String nickName, String text, String style, String photoFlag
            , String fileName, final String linkUrl
    		, String linkLabel, String linkType, String photoStatus, final String postDate, final String userId, final String userName
    		, final String mentionInfo, String alertFlag, final String extraPostInfo) {
		this.postId = postId;
		this.nickName = nickName;
		this.text = text;
		this.style = style;
		this.photoFlag = photoFlag;
		this.fileName = fileName;
		this.linkUrl = linkUrl;
		this.linkLabel = linkLabel;
		this.postDate = postDate;

		try {
			// alertFlag "1" takes precedence over the admin nickname, and the admin nickname takes
			// precedence over style "1".
			if (alertFlag.equals("1")) {
				this.postTextView.setTextSize(11);
				this.postTextView.setTextColor(Color.DKGRAY);
				this.postTextView.setTypeface(null, Typeface.ITALIC);
			} else {
				if (nickName.equals("admin")) {
					this.postTextView.setTextSize(13);
					this.postTextView.setTextColor(Color.DKGRAY);
					this.postTextView.setTypeface(null, Typeface.ITALIC);
				} else {
					if (style.equals("1")) {
						this.postTextView.setTextSize(12);
						this.postTextView.setTextColor(Color.GRAY);
						this.postTextView.setTypeface(null, Typeface.ITALIC);
					} else {
						this.postTextView.setTextSize(13);
						this.postTextView.setTextColor(Color.DKGRAY);
						this.postTextView.setTypeface(null, Typeface.NORMAL);
					}
				}
			}

			// LinkMovementMethod is what routes taps to the ClickableSpan objects that linkify
			// attaches; without it the spans would draw but never fire. Empty text hides the view
			// entirely.
			if (text.length() > 0) {
			    this.postTextView.setText(linkify(text, mentionInfo));
			    this.postTextView.setMovementMethod(LinkMovementMethod.getInstance());
				this.postTextView.setVisibility(View.VISIBLE);
			} else {
				this.postTextView.setText("");
				this.postTextView.setVisibility(View.GONE);
			}

			// The two menus index different string arrays. Non-admin: 0 view user, 1 likes, 2
			// copy, 3 dismiss. Admin: 0 likes, 1 copy, 2 dismiss. The which checks must stay in
			// step with the array order.
			if (!nickName.equals("admin")) {
				this.postTextView.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						// Every long-press menu and photo tap in this class clears this shared
						// flag before opening anything.
						AppConfig.statsEnabled = false;
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
						builder.setTitle("Post by " + nickName + " (" + userName + ")");
						builder.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 2) {
									// Copies the shown, linkified text only when it is non-empty,
									// so an empty post copies nothing.
									if (postTextView.getText().toString().length() > 0) {
										AppUtils.copyToClipboard(context, postTextView.getText().toString(), "Text copied to clipboard");
									}
								}

								if (which == 0) {
									// Opening another user needs a connection; offline, only a
									// message is shown and no activity starts.
									if (AppUtils.isOnline(context)) {
										Intent userIntent = new Intent(context, ViewUser.class);
										userIntent.putExtra("uid", userId);
										userIntent.putExtra("uname", userName);
										userIntent.putExtra("nname", nickName);
										context.startActivity(userIntent);
									} else {
										AppUtils.showMessage("Cannot view user in offline mode", context);
									}
								}

								if (which == 1) {
									if (AppUtils.isOnline(context)) {
										Intent intent = new Intent(context, ViewLikesNoLikes.class);
										intent.putExtra("postid", postId);
										// Every likes intent in this class passes ltype 1,
										// together with the post's id, date, author and shown
										// text.
										intent.putExtra("ltype", 1);
                                        intent.putExtra("pdate", WallPostObject.this.postDate);
                                        intent.putExtra("puser", nickName);
                                        intent.putExtra("puname", userName);
										intent.putExtra("ptext", postTextView.getText().toString());
										context.startActivity(intent);
									} else {
										AppUtils.showMessage("Cannot view likes/dislikes in offline mode", context);
									}
								}

								if (which == 3) {
									dialog.dismiss();
								}
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						return true;
					}
				});
			} else {
				// The admin menu has no title and no view-user entry.
				this.postTextView.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						AppConfig.statsEnabled = false;
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
						builder.setItems(R.array.walltextoptionsadmin_en, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 1) {
									if (postTextView.getText().toString().length() > 0) {
										AppUtils.copyToClipboard(context, postTextView.getText().toString(), "Text copied to clipboard");
									}
								}

								if (which == 0) {
									if (AppUtils.isOnline(context)) {
										Intent intent = new Intent(context, ViewLikesNoLikes.class);
										intent.putExtra("postid", postId);
										intent.putExtra("ltype", 1);
                                        intent.putExtra("pdate", WallPostObject.this.postDate);
                                        intent.putExtra("puser", nickName);
                                        intent.putExtra("puname", userName);
										intent.putExtra("ptext", postTextView.getText().toString());
										context.startActivity(intent);
									} else {
										AppUtils.showMessage("Cannot view likes/dislikes in offline mode", context);
									}
								}

								if (which == 2) {
									dialog.dismiss();
								}
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						return true;
					}
				});
			}

			// Resetting every optional part first lets the same view be bound again without
			// showing the previous post's photo, its long-press menu, status line or link button.
			extraInfoView.setVisibility(View.GONE);
			photoView.setVisibility(View.GONE);
			photoView.setImageResource(0);
			photoView.setOnLongClickListener(null);
			linkButton.setVisibility(View.GONE);
			// Photo, status line and link button are handled only for style "0"; with any other
			// style they stay hidden after the reset above.
			if (style.equals("0")) {
				// photoStatus "-5", "-4", "-3", "-2" and "0" show extraPostInfo with the pending
				// icon, and "-10" shows it with the pending-time icon. "1" loads the photo, and
				// any other value shows nothing. The checks are separate ifs, but a status can
				// equal only one value.
				if (fileName.length() > 0) {
					if (photoStatus.equals("-5")) {
						extraInfoView.setText(extraPostInfo);
						extraInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp),null,null,null);
						extraInfoView.setVisibility(View.VISIBLE);
					}
					if (photoStatus.equals("-4")) {
						extraInfoView.setText(extraPostInfo);
						extraInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp),null,null,null);
						extraInfoView.setVisibility(View.VISIBLE);
					}

					if (photoStatus.equals("-3")) {
						extraInfoView.setText(extraPostInfo);
						extraInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp),null,null,null);
						extraInfoView.setVisibility(View.VISIBLE);
					}

					if (photoStatus.equals("-2")) {
						extraInfoView.setText(extraPostInfo);
						extraInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp),null,null,null);
						extraInfoView.setVisibility(View.VISIBLE);
					}

					if (photoStatus.equals("0")) {
						extraInfoView.setText(extraPostInfo);
						extraInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp),null,null,null);
						extraInfoView.setVisibility(View.VISIBLE);
					}

					if (photoStatus.equals("-10")) {
						extraInfoView.setText(extraPostInfo);
						extraInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pendingtime_24dp),null,null,null);
						extraInfoView.setVisibility(View.VISIBLE);
					}

					if (photoStatus.equals("1")) {
						if (photoView != null) {
							final String photoUrl;

							// photoFlag "1" fetches the photo from the server by post id. For
							// example, postId "42" gives a URL ending in "&id=42&tc=" plus the
							// team code. Any other flag treats fileName itself as the address
							// Glide loads.
							if (photoFlag.equals("1")) {
								photoUrl = AppConfig.baseUrl + "mobile_json_wall_posts_getphoto.aspx?key=" + AppConfig.apiKey + "&id=" + postId + "&tc=" + AppConfig.teamCode;
							} else {
								photoUrl = fileName;
							}

							// Glide shows the placeholder drawable until the image arrives.
							Glide.with(context).load(photoUrl).placeholder(R.drawable.nophoto).into(photoView);
							photoView.setVisibility(View.VISIBLE);
							// A plain tap always opens the full-size photo, admin post or not,
							// passing both the resolved URL and the raw fileName.
							photoView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									AppConfig.statsEnabled = false;
									Intent intent = new Intent(v.getContext(), WallFullPhoto.class);
									intent.putExtra("imgurl", photoUrl);
									intent.putExtra("imgfile", fileName);
									v.getContext().startActivity(intent);
								}
							});

							// Admin photos get no long-press menu; the listener was already
							// cleared in the reset. The non-admin photo menu maps 0 full photo, 1
							// view user, 2 likes, 3 dismiss.
							if (!nickName.equals("admin")) {
								photoView.setOnLongClickListener(new View.OnLongClickListener() {
									public boolean onLongClick(View v) {
										AppConfig.statsEnabled = false;
										AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
										builder.setTitle("Post by " + nickName + " (" + userName + ")");
										builder.setItems(R.array.wallimgoptions_en, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												if (which == 0) {
													// Opening the full photo is not gated on
													// connectivity, unlike the user and likes entries.
													Intent intent = new Intent(context, WallFullPhoto.class);
													intent.putExtra("imgurl", photoUrl);
													intent.putExtra("imgfile", fileName);
													context.startActivity(intent);
												}

												if (which == 1) {
													if (AppUtils.isOnline(context)) {
														Intent userIntent = new Intent(context, ViewUser.class);
														userIntent.putExtra("uid", userId);
														userIntent.putExtra("uname", userName);
														userIntent.putExtra("nname", nickName);
														context.startActivity(userIntent);
													} else {
														AppUtils.showMessage("Cannot view user in offline mode", context);
													}
												}

												if (which == 2) {
													if (AppUtils.isOnline(context)) {
														Intent intent = new Intent(context, ViewLikesNoLikes.class);
														intent.putExtra("postid", postId);
														intent.putExtra("ltype", 1);
                                                        // The photo menu's likes intent also carries the
                                                        // image URL, which the text menus' likes intents
                                                        // leave out.
                                                        intent.putExtra("imgurl", photoUrl);
                                                        intent.putExtra("pdate", WallPostObject.this.postDate);
                                                        intent.putExtra("puser", nickName);
                                                        intent.putExtra("puname", userName);
														intent.putExtra("ptext", postTextView.getText().toString());
														context.startActivity(intent);
													} else {
														AppUtils.showMessage("Cannot view likes/dislikes in offline mode", context);
													}
												}

												if (which == 3) {
													dialog.dismiss();
												}
											}
										});
										AlertDialog alertDialog = builder.create();
										alertDialog.show();
										return true;
									}
								});
							}
						}
					}
				}

				// The button appears only when linkUrl is non-empty. linkType picks its icon: "0"
				// and "1" share the link icon, then "2" mail, "3" photo, "4" play, "5" download,
				// "6" place and "7" call.
				if (linkUrl.length() > 0) {
					if (linkType.equals("0")) {
						try {
							// OutOfMemoryError is an Error rather than an Exception, so it needs
							// its own catch to keep a failed icon load from leaving bind.
							linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
						}
						catch (OutOfMemoryError e) { } catch (Exception e) { }
					}
					if (linkType.equals("1")) {
						try {
							linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
						}
						catch (OutOfMemoryError e) { } catch (Exception e) { }
					}
					if (linkType.equals("2")) {
						try {
							linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_mail_outline_black_18dp);
						}
						catch (OutOfMemoryError e) { } catch (Exception e) { }
					}
					if (linkType.equals("3")) {
						try {
							linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_photo_fullblack_18dp);
						}
						catch (OutOfMemoryError e) { } catch (Exception e) { }
					}
					if (linkType.equals("4")) {
						try {
							linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_18dp);
						}
						catch (OutOfMemoryError e) { } catch (Exception e) { }
					}
					if (linkType.equals("5")) {
						try {
							linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_black_18dp);
						}
						catch (OutOfMemoryError e) { } catch (Exception e) { }
					}
					if (linkType.equals("6")) {
						try {
							linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_place_black_18dp);
						}
						catch (OutOfMemoryError e) { } catch (Exception e) { }
					}
					if (linkType.equals("7")) {
						try {
							linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_call_black_18dp);
						}
						catch (OutOfMemoryError e) { } catch (Exception e) { }
					}

					linkButton.setVisibility(View.VISIBLE);
					linkButton.setText(linkLabel);
					// When no icon was loaded, the button keeps whatever compound drawable it
					// already had.
					if (linkIcon != null) {
						linkButton.setCompoundDrawablesWithIntrinsicBounds(linkIcon,null,null,null);
					}
					linkButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							// resolveActivity returns null when no installed app handles the URI.
							// Checking it first means the tap then does nothing, instead of
							// throwing ActivityNotFoundException.
							if (linkUrl.length() > 0) {
								Uri link = Uri.parse(linkUrl);
								Intent linkIntent  = new Intent(Intent.ACTION_VIEW, link);
								if (linkIntent.resolveActivity(context.getPackageManager()) != null) {
									context.startActivity(linkIntent);
								}
							}
						}
					});
				}
			}
		} catch (Exception ex) {
			// Any failure ends bind here; views changed before the failure keep their new state,
			// and later parts stay as the reset left them.
			Log.d("jh", ex.toString());
		}
	}
	
	/**
	 * Returns the text as displayed, without span markup, or "" when the post had no text.
	 */
	public String getPostText() {
		return this.postTextView.getText().toString();
	}

    /**
     * Spans are added with flags 0, and later passes add to earlier ones rather than replacing
     * them, so one range can carry several spans. Any exception ends the passes early, and the
     * string returns with the spans added so far.
     */
    private SpannableString linkify(String input, String mentionInfo) {
        SpannableString spannableString = new SpannableString(input);
        try {
            Pattern urlPattern = Pattern.compile("\\b(((https?|ftp|file)://|www\\.)[-a-zA-Z0-9u00a1-\\uffff00-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9u00a1-\\uffff00-9+&@#/%=~_|])", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            Matcher matcherUrl = urlPattern.matcher(input);
            while (matcherUrl.find()) {
                int matchStartUrl = matcherUrl.start(0);
                int matchEndUrl = matcherUrl.end(0);
                String url = matcherUrl.group(0);
                // A scheme is added so that Uri.parse in LinkSpan yields an address ACTION_VIEW
                // can open.
                if (url.startsWith("www.") || url.startsWith("WWW.")) {
                    url = "http://" + url;
                }
                spannableString.setSpan(new LinkSpan(url), matchStartUrl, matchEndUrl, 0);
            }

            // "#\\w+" takes "#" plus letters, digits and underscores. For example, "#team_1!" gets
            // a span over "#team_1" only.
            if (input.contains("#")) {
                Pattern tagPattern = Pattern.compile("#\\w+");
                Matcher matcherTag = tagPattern.matcher(input);
                while (matcherTag.find()) {
                    String tag = matcherTag.group(0);
                    int matchStartTag = matcherTag.start();
                    int matchEndTag = matcherTag.end();
                    if (tag.startsWith("#")) {
                        spannableString.setSpan(new HashtagSpan(tag), matchStartTag, matchEndTag, 0);
                    }
                }
            }

            // mention entries are comma separated, each "userId|nickName|@userName"
            Pattern mentionPattern;
            // Mentions are matched only when mention entries exist and the text contains "@"; each
            // entry's third field must start with "@" to be used.
            if (mentionInfo.length() > 0) {
                if (input.contains("@")) {
                    String[] mentionData = mentionInfo.split(",");
                    if (mentionData.length > 0) {
                        for (String mention : mentionData) {
                            String[] mentionItem = mention.split("[|]");
                            if (mentionItem.length > 0) {
                                // A name ending in a non-word character can't use a trailing \b.
                                // (?!\b) instead accepts the match at the end of the text or
                                // before another non-word character. For example, "@jo." matches
                                // in "@jo. hi" but not in "@jo.x".
                                if (mentionItem[2].startsWith("@")) {
                                    if (mentionItem[2].endsWith(".")) {
                                        mentionPattern = Pattern.compile(mentionItem[2].replace(".", "[.]") + "(?!\\b)");
                                    } else {
                                        if (mentionItem[2].endsWith("-")) {
                                            mentionPattern = Pattern.compile(mentionItem[2].replace(".", "[.]") + "(?!\\b)");
                                        } else {
                                            if (mentionItem[2].endsWith("+")) {
                                                // Only "+" is escaped in this branch, so a name such
                                                // as "@ann+" matches its literal plus sign.
                                                mentionPattern = Pattern.compile(mentionItem[2].replace("+", "[+]") + "(?!\\b)");
                                            } else {
                                                // \b stops a shorter name matching inside a longer
                                                // one: "@jo\\b" on "hi @john and @jo!" marks only
                                                // the second "@jo".
                                                mentionPattern = Pattern.compile(mentionItem[2].replace(".", "[.]") + "\\b");
                                            }
                                        }
                                    }

                                    if (mentionPattern != null) {
                                        Matcher matcherMention = mentionPattern.matcher(input);
                                        while (matcherMention.find()) {
                                            int matchStartMention = matcherMention.start();
                                            int matchEndMention = matcherMention.end();
                                            // The span keeps the whole "userId|nickName|@userName"
                                            // entry so a tap can open that user's profile without
                                            // another lookup.
                                            spannableString.setSpan(new MentionSpan(mentionItem[2], mention), matchStartMention, matchEndMention, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The email pass runs only when the text contains both "@" and "." and uses Android's
            // Patterns.EMAIL_ADDRESS.
            if (input.contains("@") && input.contains(".")) {
                Matcher matcherEmail = Patterns.EMAIL_ADDRESS.matcher(input);
                while (matcherEmail.find()) {
                    int matchStartEmail = matcherEmail.start(0);
                    int matchEndEmail = matcherEmail.end(0);
                    String email = matcherEmail.group(0);
                    spannableString.setSpan(new EmailSpan(email), matchStartEmail, matchEndEmail, 0);
                }
            }
        } catch (Exception ex) {
            // suppress
        }

        return spannableString;
    }

    /**
     * LinkSpan keeps ClickableSpan's default underlined link styling. A tap asks for confirmation
     * first, and the dialog can't be dismissed by tapping outside it, so the user must choose Yes
     * or No.
     */
    private static class LinkSpan extends ClickableSpan {
        String url;

        public LinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(final View widget) {
            AlertDialog.Builder builder = new AlertDialog.Builder(widget.getContext());
            builder.setCancelable(false);
            builder.setMessage("Are you sure you want to visit: " + this.url + "?");

            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Failures starting the viewer, such as no app for the URI, are
                            // swallowed and the dialog simply closes.
                            try {
                                Uri link = Uri.parse(url);
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW, link);
                                widget.getContext().startActivity(linkIntent);
                            } catch (Exception ex) {
                                // suppress
                            }
                        }
                    });

            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Opens a chooser of apps that can handle a "mailto:" address, with the address shown in the
     * chooser title.
     */
    private static class EmailSpan extends ClickableSpan {
        String address;

        public EmailSpan(String address) {
            this.address = address;
        }

        @Override
        public void onClick(final View widget) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + this.address));
                widget.getContext().startActivity(Intent.createChooser(intent, "Email to: " + this.address));
            } catch (Exception ex) {
                // suppress
            }
        }
    }

    /**
     * Hashtags and mentions share the same look: primary colour with no underline, set in
     * updateDrawState.
     */
    private static class HashtagSpan extends ClickableSpan {
        String tag;

        public HashtagSpan(String tag) {
            this.tag = tag;
        }
        @Override
        public void updateDrawState(TextPaint ds) {// override updateDrawState
            ds.setColor(AppConfig.colorPrimary);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(final View widget) {
            String tagUrl;
            try {
                // URL-encoding turns the leading "#" into "%23", so "#news" is sent as
                // btag=%23news. The catch uses the raw tag, but UTF-8 is supported on every Java
                // platform.
                tagUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&btag=" + URLEncoder.encode(tag, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                tagUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&btag=" + tag;
                e.printStackTrace();
            }
            // The server request for the tag URL is left to the async WebTasks.LoadUrlTask,
            // keeping the click handler short.
            WebTasks.LoadUrlTask loadTask = new WebTasks.LoadUrlTask(widget.getContext(), tagUrl);
            loadTask.execute();
        }
    }

    private static class MentionSpan extends ClickableSpan {
        String mentionName = "";
        String mentionInfo = "";

        public MentionSpan(String mentionName, String mentionInfo) {
            this.mentionName = mentionName;
            this.mentionInfo = mentionInfo;
        }

        @Override
        public void updateDrawState(TextPaint ds) {// override updateDrawState
            ds.setColor(AppConfig.colorPrimary);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(final View widget) {
            // mentionInfo holds a single "userId|nickName|@userName" entry, as the users list
            // writes it.
            String[] mentionItem = this.mentionInfo.split("[|]");
            // A userId of "0" opens no profile. The user name is passed with its "@" prefix.
            if (!mentionItem[0].equals("0")) {
                // Uses the same extra keys as the view-user menu entries in bind, but uname keeps
                // its "@" prefix here.
                Intent userIntent = new Intent(widget.getContext(), ViewUser.class);
                userIntent.putExtra("uid", mentionItem[0]);
                userIntent.putExtra("uname", this.mentionName);
                userIntent.putExtra("nname", mentionItem[1]);
                widget.getContext().startActivity(userIntent);
            }
        }
    }
}
