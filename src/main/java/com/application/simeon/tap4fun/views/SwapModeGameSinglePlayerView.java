/*
 * Runs a single-player tapping game on a SurfaceView. A game thread loops through update, draw and
 * a short sleep, while touch events on the UI thread test taps against the item positions that
 * update records. The three items at the front of the items list share the special type shown at
 * the bottom of the screen and add score; the next six cost a life; later items are bonuses
 * matched by icon name. Every 60 points the special type rotates and its items move to the front,
 * which keeps that index split valid. update, draw and onTouchEvent are synchronized on the view.
 * gameOver stops the loop and, for a signed-in user who is online, merges money and highscore into
 * Firebase Realtime Database before opening GameOverActivity.
 */
package com.application.simeon.tap4fun.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.activities.GameOverActivity;
import com.application.simeon.tap4fun.models.ClickEffect;
import com.application.simeon.tap4fun.models.Item;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Has only a constructor taking the screen size, so it is built from code and cannot be inflated
 * from layout XML.
 */
@SuppressLint("ViewConstructor")
public class SwapModeGameSinglePlayerView extends SurfaceView implements Runnable {
    private final String TAG = this.getClass().getSimpleName();
    private Context context;

    /**
     * The game thread's loop reads this, while pause or gameOver clears it from other threads;
     * volatile makes the change visible, and the loop ends after its current pass.
     */
    volatile boolean playing;

    /**
     * Starts at 6. It drops on taps at indexes 3 to 8 and through the front items' update calls,
     * and the life item raises it; reaching exactly 0 ends the game.
     */
    volatile Integer lifes = 6;
    /**
     * Each tap on one of the three front items adds one; update also compares this against the
     * rotation threshold.
     */
    public volatile Integer score = 0;
    /**
     * Coins tapped in this session; gameOver adds the stored database balance, plus 100 when the
     * puzzle is complete, before writing it back.
     */
    public volatile Integer money = 0;

    private Thread gameThread = null;

    private int screenX;
    private int screenY;

    /**
     * Items created per type, and also the index boundary used throughout: indexes below 3 hold
     * the special type, and 3 up to 8 hold the next two types.
     */
    private int itemFromTypeNum = 3;
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * Parallel to items: entry i holds item i's x and y as refreshed by getCoordinates in update,
     * and onTouchEvent tests taps against it.
     */
    private ArrayList<Integer[]> coordinates = new ArrayList<>();

    private SurfaceHolder surfaceHolder;
    private Paint paint;
    /**
     * onTouchEvent adds entries on the UI thread; update advances and prunes them on the game
     * thread.
     */
    private volatile ArrayList<ClickEffect> clickEffects = new ArrayList<>();

    private SharedPreferences settings;

    private String scoreStr = (String) getResources().getText(R.string.score);
    private String lifesStr = (String) getResources().getText(R.string.lifes);

    /**
     * Rotation multiplier: the special type changes once score exceeds 60 times this value, that
     * is at 61, 121, 181 and so on.
     */
    private int differ = 1;

    /**
     * Icon drawn in the bordered slot at the bottom; it is always taken from items.get(0) after
     * the front items are arranged.
     */
    volatile Bitmap specialItem;
    /**
     * Enabled type names in shuffled order; index 0 is the current special type.
     */
    private ArrayList<String> itemTypes;
    /**
     * Counts down 3, 2, 1 over the three flash frames in draw, then returns to 3.
     */
    private int specialItemChangedAnimation = 3;
    private boolean isSpecialItemChanged = false;

    /**
     * The lowercased CLICK_EFFECT setting with its last character dropped, so the default
     * "Yellow," becomes "yellow".
     */
    private String clickEffectIconName;

    private FirebaseAuth authentication = FirebaseAuth.getInstance();
    private FirebaseUser user = authentication.getCurrentUser();
    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    public SwapModeGameSinglePlayerView(Context context, int screenX, int screenY) {
        super(context);
        this.context = context;
        this.screenX = screenX;
        this.screenY = screenY;

        // Get settings records
        settings = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // Convert JSON string into array
        Gson gson = new Gson();
        // ITEM_TYPES holds a JSON array of strings.
        String strJSON = settings.getString("ITEM_TYPES", "NULL");
        String [] arr = gson.fromJson(strJSON, String[].class);
        itemTypes = new ArrayList<>();
        for (String anArr : arr) {
            // Each entry is split on commas: field 2 is parsed as a boolean that enables the type,
            // and field 1 is the name that gets kept. The rotation in update needs at least three
            // enabled types.
            if (Boolean.parseBoolean(anArr.split(",")[2]))
                itemTypes.add(anArr.split(",")[1]);
        }
        // Shuffle item array
        Collections.shuffle(itemTypes);

        // Set item types
        int y = 500;
        // Creates three items per type, with the last argument growing per item and per type: the
        // first type gets 500, 1000 and 1500, the second 550, 1100 and 1650. The first type
        // therefore fills indexes 0 to 2, matching the special item.
        for (int currentType = 0; currentType < itemTypes.size(); currentType++) {
            for (int itemNum = 0; itemNum < itemFromTypeNum; itemNum++) {
                items.add(new Item(context, itemTypes.get(currentType), screenX, screenY, (itemNum + 1) * y, false));
            }
            y += 50;
        }
        // Add coin and life items
        items.add(new Item(context, "coin",screenX, screenY, 30000, false));
        items.add(new Item(context, "life",screenX, screenY, 40000, false));

        // A puzzle part is added only after at least 10 counted games while 9 or fewer parts are
        // held. Resetting the counter means the next part needs 10 more games. This is the only
        // item created with true as its last argument.
        if (settings.getInt("GAMES_COUNT", 0) >= 10 && settings.getInt("PUZZLE_PARTS", 0) <= 9) {
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = settings.edit();
            // Add puzzle part
            items.add(new Item(context, "puzzle_part", screenX, screenY, 2500, true));
            editor.putInt("GAMES_COUNT", 0);
            editor.apply();
        }
        // Set icon name for click effect
        clickEffectIconName = settings.getString("CLICK_EFFECT", "Yellow,").toLowerCase();
        clickEffectIconName = clickEffectIconName.substring(0, clickEffectIconName.length()-1);
        // Get special items icon
        specialItem = items.get(0).getItemIconBitmap();

        // Adds one empty two-slot entry per item so getCoordinates can fill position i; the slots
        // stay null until the first update.
        for (int i = 0; i < items.size(); i++) {
            coordinates.add(new Integer[2]);
        }

        // Set surface view to draw our game while settings things
        surfaceHolder = getHolder();
        paint = new Paint();
    }

    @Override
    public void run() {
        // Each pass moves, draws, then sleeps; the loop exits after the pass during which playing
        // becomes false.
        while (playing) {
            update();
            draw();
            control();
        }
    }

    @SuppressLint("ApplySharedPref")
    private synchronized void update() {
        // Once score passes the threshold (for example 61 with differ at 1), the old types 1 and 2
        // are shuffled and the old special type is appended last. The new special at index 0 is
        // therefore always one of the two previous non-special types.
        if (score > 60 * differ) {
            // Prepare items for swapping them
            ArrayList<String> arrayForShuffle = new ArrayList<>();
            arrayForShuffle.add(itemTypes.get(1));
            arrayForShuffle.add(itemTypes.get(2));
            Collections.shuffle(arrayForShuffle);
            arrayForShuffle.add(itemTypes.get(0));
            itemTypes.clear();

            itemTypes.addAll(arrayForShuffle);

            // Filled in ascending order; the moves below read its first three entries, so at least
            // three matches are expected.
            ArrayList <Integer> indexes = new ArrayList<>();

            // Swap items
            for (int i = 0; i < items.size(); i++) {
                // Every item swaps first; then any item whose icon name now equals the new special
                // type is recorded.
                items.get(i).swapItem();
                // Get the indexes of items equal to the special item
                if (itemTypes.get(0).equals(items.get(i).getIconName())) {
                    indexes.add(i);
                }
            }

            // Add the items with equal icons near the special item
            items.add(0, items.get(indexes.get(0)));
            items.remove(indexes.get(0) + 1);
            items.add(1, items.get(indexes.get(1)));
            items.remove(indexes.get(1) + 1);
            items.add(2, items.get(indexes.get(2)));
            items.remove(indexes.get(2) + 1);

            // Get new icon
            specialItem = items.get(0).getItemIconBitmap();
            differ++;
            // Starts the three-frame flash in draw.
            isSpecialItemChanged = true;
        }

        // Only the three special items receive the real life count, and their update returns the
        // possibly reduced value. A game over stops the remaining updates in this pass.
        for (int i = 0; i < itemFromTypeNum; i++) {
            lifes = items.get(i).update(true, lifes);
            // getCoordinates takes and returns the list, so entry i reflects this item's new
            // position.
            coordinates = items.get(i).getCoordinates(i, coordinates);

            if (lifes == 0) {
                gameOver(getContext());
                break;
            }
        }

        // All other items get -1 in place of a life count, and their return value is ignored.
        for (int i = itemFromTypeNum; i < items.size(); i++) {
            items.get(i).update(false, -1);
            coordinates = items.get(i).getCoordinates(i, coordinates);
        }

        clickEffects.trimToSize();

        // Active effects advance; inactive ones are removed from the list in place.
        for (int i = 0; i < clickEffects.size(); i++) {
            if (clickEffects.get(i).isActive()) {
                clickEffects.get(i).update();
            } else {
                clickEffects.remove(i);
            }
        }
    }

    private synchronized void draw() {
        // Decoded from resources again on every frame.
        Bitmap specialBorder = BitmapFactory.decodeResource(context.getResources(), R.drawable.border_for_special_item);
        // Drawing is skipped while the surface is not valid, for example before it is created or
        // after it is destroyed.
        if (surfaceHolder.getSurface().isValid()) {
            Canvas canvas = surfaceHolder.lockCanvas();
            // After a rotation the background flashes dark red, brighter red, then dark red over
            // three frames. The fourth frame resets the flag and counter and fills no background.
            if (isSpecialItemChanged) {
                switch (specialItemChangedAnimation) {
                    case 1:
                        specialItemChangedAnimation--;
                        canvas.drawColor(Color.rgb(61, 0, 3));
                        break;
                    case 2:
                        specialItemChangedAnimation--;
                        canvas.drawColor(Color.rgb(132, 0, 6));

                        break;
                    case 3:
                        specialItemChangedAnimation--;
                        canvas.drawColor(Color.rgb(61, 0, 3));

                        break;
                    default:
                        isSpecialItemChanged = false;
                        specialItemChangedAnimation = 3;
                        break;
                }
            } else {
                canvas.drawColor(Color.rgb(30, 0, 43));
            }

            // Draw items
            for (int i = 0; i < items.size(); i++) {
                // Items are drawn in list order, so later items appear on top; onTouchEvent scans
                // in reverse to match that.
                canvas.drawBitmap(items.get(i).getItemIconBitmap(), items.get(i).getX(), items.get(i).getY(), paint);
            }

            // Draw special item
            canvas.drawBitmap(specialBorder, screenX / 2 - specialBorder.getWidth() / 2, screenY - 160, paint);
            // The border sits 10 pixels above the icon, and both are centred horizontally near the
            // bottom edge.
            canvas.drawBitmap(specialItem, screenX / 2 - specialItem.getWidth() / 2, screenY - 150, paint);

            // Draw score and lifes
            paint.setColor(Color.WHITE);
            paint.setTextSize(50);
            // Score is drawn 130 pixels above the bottom edge, and lives 70 pixels higher.
            canvas.drawText(scoreStr + " " + score, 40, screenY - 130, paint);
            canvas.drawText(lifesStr + " " + lifes, 40, screenY - 200, paint);

            // Draw effects on click
            List<ClickEffect> list = Collections.synchronizedList(new ArrayList<>(clickEffects));
            for (ClickEffect clickEffect : list) {
                if (clickEffect.isActive())
                    canvas.drawBitmap(clickEffect.getBitmapIcon(), clickEffect.getX() - clickEffect.getBitmapIcon().getWidth() / 2, clickEffect.getY() - clickEffect.getBitmapIcon().getHeight() / 2, paint);
            }

            // Posts the frame; every lockCanvas on a valid surface is paired with this call.
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    private void control() {
        try {
            // Sleeping 17 ms caps the loop at about 58 passes per second (1000 / 17), with update
            // and draw time on top.
            Thread.sleep(17);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must follow resume, because gameThread is set there. join waits for the game thread to
     * finish its current pass, so no update or draw runs after pause returns.
     */
    public void pause() {
        playing = false;
        try {
            gameThread.join();
        } catch (InterruptedException ignored) {
            ignored.printStackTrace();
        }
    }
    /**
     * Creates a new thread on every call, because a Thread cannot be started twice.
     */
    public void resume() {
        playing = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Synchronized with update and draw, so items and coordinates cannot change while a tap is
     * being checked.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The first item's icon width serves as both the width and the height of every hit box.
        int itemWidth = items.get(0).getItemIconBitmap().getWidth();

        if (playing) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    clickEffects.add(new ClickEffect(context, clickEffectIconName, event.getX(), event.getY()));

                    // Check collision
                    int length = coordinates.size();
                    // Scanning from the last index down makes the topmost drawn item win, and
                    // break stops after the first hit. The bounds are strict, so a tap exactly on
                    // an edge misses.
                    for (int i = length - 1; i >= 0; i--) {
                        int userX = (int) event.getX();
                        int userY = (int) event.getY();

                        int x1 = coordinates.get(i)[0];
                        int x2 = x1 + itemWidth;
                        int y1 = coordinates.get(i)[1];
                        int y2 = y1 + itemWidth;

                        if (userX > x1 && userX < x2 && userY > y1 && userY < y2) {
                            // Index ranges: 3 to 8 cost a life, 0 to 2 add score, and 9 onward are
                            // handled by icon name. For example, a hit at index 4 lowers lifes by
                            // one and sends that item back to its start.
                            if (i >= itemFromTypeNum && i < (itemFromTypeNum + (itemFromTypeNum * 2))) {
                                lifes -= 1;
                                items.get(i).goToStart();
                            } else if (i < itemFromTypeNum) {
                                score += 1;
                                items.get(i).goToStart();
                            } else {
                                if (items.get(i).getIconName().equals("coin")) {
                                    money += 1;
                                    items.get(i).goToStart();
                                } else if (items.get(i).getIconName().equals("life")) {
                                    lifes += 1;
                                    items.get(i).goToStart();
                                } else if (items.get(i).getIconName().equals("puzzle_part")) {
                                    items.get(i).goToStart();
                                    @SuppressLint("CommitPrefEdits")
                                    SharedPreferences.Editor editor = settings.edit();
                                    // Each collected part is counted straight into preferences;
                                    // gameOver later checks whether 9 have been collected.
                                    editor.putInt("PUZZLE_PARTS", settings.getInt("PUZZLE_PARTS", 0) + 1);
                                    editor.apply();
                                }
                            }
                            // A tap that brings lives to 0 ends the game at once instead of
                            // waiting for update.
                            if (lifes == 0) {
                                gameOver(getContext());
                                return super.onTouchEvent(event);
                            }
                            break;
                        }
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @SuppressLint("ApplySharedPref")
    public void gameOver(Context context) {
        // Stop the loop for every player, so the game is over only once
        playing = false;
        // Check whether our user is signed in
        if (user != null) {
            // Check internet connection
            if (!checkIsConnected()) {
                // Shown on the main thread, gameOver may run on the game thread
                post(() -> Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show());
                // Start GameOver activity but there won't be updated highscore
                Intent intent = new Intent(context, GameOverActivity.class);
                // Offline, nothing is saved: no money, highscore or game count, and only score and
                // mode are passed on.
                intent.putExtra("SCORE", score);
                intent.putExtra("GAME_MODE", "swap");
                context.startActivity(intent);
            } else {
                // We are connected to the Internet
                // Reference of money from the database
                DatabaseReference refMoney = database.getReference().child("users").child(user.getUid()).child("money");
                // The three reads are chained, so each callback has the earlier values: money,
                // then highscore, then name. If any read is cancelled, the error is logged and
                // Game Over opens with the score alone, as when offline.
                refMoney.addListenerForSingleValueEvent(new ValueEventListener() {
                    // The stored balance is parsed from its string form and added to this
                    // session's coins: 50 stored plus 3 tapped gives 53.
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Update money
                        money += Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                        // Reference of single player highscore from the database
                        DatabaseReference refHighscore = database.getReference().child("users").child(user.getUid()).child("highscore_swap");
                        refHighscore.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // highscore that is currently in the database
                                int highscoreFromDatabase = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                                // Reference of current username
                                DatabaseReference refUsername = database.getReference().child("users").child(user.getUid()).child("name");
                                refUsername.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Intent of Game Over Activity
                                        String username = String.valueOf(dataSnapshot.getValue());
                                        Intent intent = new Intent(context, GameOverActivity.class);
                                        // Put score to the intent
                                        intent.putExtra("SCORE", score);
                                        // Check if enough puzzle parts are collected
                                        if (settings.getInt("PUZZLE_PARTS", 0) >= 9) {
                                            // Put full puzzle indicator and money with 100 coins to the intent
                                            money += 100;
                                            // With 9 or more parts collected the payout gains 100,
                                            // so 53 becomes 153; the same total is then written
                                            // back as the new balance.
                                            intent.putExtra("MONEY", money);
                                            intent.putExtra("PUZZLE_FULL", true);
                                        } else {
                                            // Put money with not earned 100 coins to the intent
                                            intent.putExtra("MONEY", money);
                                            intent.putExtra("PUZZLE_FULL", false);
                                        }
                                        // Set adjusted to the earnings value of the money
                                        refMoney.setValue(money);
                                        intent.putExtra("GAME_MODE", "swap");
                                        // Check if current highscore is bigger that saved in database
                                        int highscore = highscoreFromDatabase;
                                        // The database keeps the larger of the stored and current
                                        // score, and the intent always carries that larger value.
                                        if (score > highscoreFromDatabase) {
                                            // Set local highscore as current
                                            highscore = score;
                                            // Set as the current highscore value of the current score
                                            refHighscore.setValue(score);
                                        }
                                        intent.putExtra("HIGHSCORE", highscore);

                                        // Send current highscore to the common highscores table in the database
                                        DatabaseReference refHighscores = database.getReference().child("highscores_swap").child(username);
                                        // The shared table is keyed by the username read above,
                                        // and it receives the best score even when that score did
                                        // not change.
                                        refHighscores.setValue(highscore);

                                        // Update total games
                                        @SuppressLint("CommitPrefEdits")
                                        SharedPreferences.Editor editor = settings.edit();
                                        // Games are counted only on this path, where all three
                                        // reads succeeded, and the constructor uses this count for
                                        // puzzle parts. commit writes synchronously before the
                                        // activity starts.
                                        editor.putInt("GAMES_COUNT", settings.getInt("GAMES_COUNT", 0)+1);
                                        editor.commit();

                                        context.startActivity(intent);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // A cancelled read falls back to opening Game Over with
                                        // score and mode only, and nothing is written.
                                        Log.e(TAG, databaseError.toString());
                                        context.startActivity(new Intent(context, GameOverActivity.class).putExtra("SCORE", score).putExtra("GAME_MODE", "swap"));
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e(TAG, databaseError.toString());
                                context.startActivity(new Intent(context, GameOverActivity.class).putExtra("SCORE", score).putExtra("GAME_MODE", "swap"));
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, databaseError.toString());
                        context.startActivity(new Intent(context, GameOverActivity.class).putExtra("SCORE", score).putExtra("GAME_MODE", "swap"));
                    }
                });
            }
        } else {
            // User or not signed into account or signed out of account
            Intent intent = new Intent(context, GameOverActivity.class);
            // Signed-out players get the same score-only result as offline ones.
            intent.putExtra("SCORE", score);
            intent.putExtra("GAME_MODE", "swap");
            context.startActivity(intent);
        }
    }

    /**
     * Uses the older NetworkInfo API, where a connecting network counts as connected, so a link
     * that is still coming up returns true.
     */
    private boolean checkIsConnected() {
        // Check if we are using Wi-Fi or mobile data and have connection
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // If info of the net is not null and the net is connected or trying to connect
        // it will return true, else false
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
