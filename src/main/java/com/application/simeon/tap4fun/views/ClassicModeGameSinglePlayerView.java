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

@SuppressLint("ViewConstructor")
public class ClassicModeGameSinglePlayerView extends SurfaceView implements Runnable {

    private final String TAG = getClass().getSimpleName();

    // Used to check if the gameThread is running
    volatile boolean playing;

    volatile Integer lifes = 6;
    public volatile Integer score = 0;  // Score is initialized to 0
    public volatile Integer money = 0;  // Money collected during the game

    // Thread
    private Thread gameThread = null;

    // Items on the screen and their coordinates
    private ArrayList<Item> items;
    private ArrayList<Integer[]> coordinates;

    // For click effects list
    private volatile ArrayList<ClickEffect> clickEffects;

    // Icon of the special item type, shown at the bottom of the screen
    volatile Bitmap specialItem;

    // Texts for score and lifes
    private String scoreStr;
    private String lifesStr;

    // Variables to draw on
    private SurfaceHolder surfaceHolder;
    private Paint paint;

    // Dimensions of the screen
    private int screenX, screenY;

    // Shared preferences containing item types, click effect, games count and puzzle parts
    private SharedPreferences settings;

    // Numbers for difficulty
    private int itemFromTypeNum = 3;
    private int itemFromSpecialTypeNum = 4;

    // Name of the click effect icon
    private String clickEffectIconName;

    // Firebase variables
    private FirebaseAuth authentication = FirebaseAuth.getInstance();
    private FirebaseUser user = authentication.getCurrentUser();
    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    // Context
    private Context context;

    // Constructor
    public ClassicModeGameSinglePlayerView(Context context, int screenX, int screenY) {
        super(context);
        this.context = context;

        // Lists of items, their coordinates and click effects
        this.items = new ArrayList<>();
        this.coordinates = new ArrayList<>();
        this.clickEffects = new ArrayList<>();

        // Get text for score and lifes from strings.xml
        this.scoreStr = (String) getResources().getText(R.string.score);
        this.lifesStr = (String) getResources().getText(R.string.lifes);

        // Get the dimensions of the screen
        this.screenX = screenX;
        this.screenY = screenY;

        // Get shared preferences - information about items and boxes
        this.settings = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);

        // Create our item types list, get the enabled types from shared preferences, put them in the list and shuffle it
        Gson gson = new Gson();
        String strJSON = settings.getString("ITEM_TYPES", "NULL");
        String[] arr = gson.fromJson(strJSON, String[].class);
        ArrayList<String> itemTypes = new ArrayList<>();

        for (String anArr : arr) {
            if (Boolean.parseBoolean(anArr.split(",")[2])) {
                itemTypes.add(anArr.split(",")[1]);
            }
        }

        Collections.shuffle(itemTypes);

        // Add all needed items
        int y;
        int maxIndex;
        y = 500;
        for (int itemTypeIndex = 0; itemTypeIndex < itemTypes.size(); itemTypeIndex++) {
            if (itemTypeIndex == 0) {
                maxIndex = itemFromSpecialTypeNum;
            } else {
                maxIndex = itemFromTypeNum;
            }
            for (int itemIndex = 0; itemIndex < maxIndex; itemIndex++) {
                items.add(new Item(context, itemTypes.get(itemTypeIndex), screenX, screenY, (itemIndex + 1) * y, false));
            }

            y += 50;
        }
        items.add(new Item(context, "coin", screenX, screenY, 30000, false));
        items.add(new Item(context, "life", screenX, screenY, 40000, false));

        // After at least 10 games, add a puzzle part if the puzzle isn't full yet
        if (settings.getInt("GAMES_COUNT", 0) >= 10 && settings.getInt("PUZZLE_PARTS", 0) <= 9) {
            SharedPreferences.Editor editor = settings.edit();

            items.add(new Item(context, "puzzle_part", screenX, screenY, 2500, true));
            editor.putInt("GAMES_COUNT", 0);
            editor.apply();
        }

        // Set the click effect icon that user has chosen
        this.clickEffectIconName = settings.getString("CLICK_EFFECT", "Yellow,").toLowerCase();
        this.clickEffectIconName = clickEffectIconName.substring(0, clickEffectIconName.length() - 1);

        // Set the special item (the first one)
        this.specialItem = items.get(0).getItemIconBitmap();

        // Fill the positions with coordinates (index 0 - x, index 1 - y)
        for (int i = 0; i < items.size(); i++) {
            coordinates.add(new Integer[2]);
        }

        // Declare paint and surfaceholder so it draws images
        this.surfaceHolder = getHolder();
        this.paint = new Paint();
    }

    @Override
    public void run() {
        while (playing) {
            update();
            draw();
            control();
        }
    }

    // Method for updating the items, their coordinates, the lifes and the click effects
    private synchronized void update() {
        int i;
        for (i = 0; i < itemFromSpecialTypeNum; i++) {
            lifes = items.get(i).update(true, lifes);
            coordinates = items.get(i).getCoordinates(i, coordinates);

            if (lifes == 0) {
                gameOver(getContext());
                break;
            }
        }
        for (i = itemFromSpecialTypeNum; i < items.size(); i++) {
            items.get(i).update(false, -1);
            coordinates = items.get(i).getCoordinates(i, coordinates);
        }

        // Update the active click effects and remove the inactive ones
        this.clickEffects.trimToSize();
        for (i = 0; i < clickEffects.size(); i++) {
            if (clickEffects.get(i).isActive()) {
                clickEffects.get(i).update();
            } else {
                clickEffects.remove(i);
            }
        }
    }

    // Method for drawing images on the screen - items, special item, score, lifes and click effects
    private synchronized void draw() {
        Bitmap specialBorder = BitmapFactory.decodeResource(context.getResources(), R.drawable.border_for_special_item);

        // Make sure that the canvas is drawing on can be initialised
        if (surfaceHolder.getSurface().isValid()) {
            // Lock canvas so it can be drawn on
            Canvas canvas = surfaceHolder.lockCanvas();

            // Draw background
            canvas.drawColor(Color.rgb(0, 38, 99));

            // Go through items list and draw them on the canvas
            for (int i = 0; i < items.size(); i++) {
                canvas.drawBitmap(items.get(i).getItemIconBitmap(), items.get(i).getX(), items.get(i).getY(), paint);
            }

            // Draw the border and the special item on the canvas
            canvas.drawBitmap(specialBorder, (screenX / 2) - (specialBorder.getWidth() / 2), screenY - 160, paint);
            canvas.drawBitmap(specialItem, (screenX / 2) - (specialItem.getWidth() / 2), screenY - 150, paint);

            // Draw score and lifes
            paint.setColor(Color.WHITE);
            paint.setTextSize(50f);
            canvas.drawText(scoreStr + " " + score, 40, screenY - 130, paint);
            canvas.drawText(lifesStr + " " + lifes, 40, screenY - 200, paint);

            // Draw click effects
            List<ClickEffect> list = Collections.synchronizedList(new ArrayList<>(clickEffects));
            for (ClickEffect clickEffect : list) {
                if (clickEffect.isActive()) {
                    canvas.drawBitmap(clickEffect.getBitmapIcon(), clickEffect.getX() - clickEffect.getBitmapIcon().getWidth() / 2, clickEffect.getY() - clickEffect.getBitmapIcon().getHeight() / 2, paint);
                }
            }

            // Unlock and draw the new scene on the canvas
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    // Method for setting the frames per second - 1000 millisecond / FPS
    private void control() {
        try {
            int fps = 58;
            int timeLimit = 1000 / fps;
            Thread.sleep(timeLimit);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Method for pausing the gameThread when the activity is paused
    public void pause() {
        playing = false;    // End the loop in run();
        try {
            gameThread.join();
        } catch (InterruptedException ignored) {
            ignored.printStackTrace();
        }
    }

    // Method for resuming the gameThread when the activity is resumed
    public void resume() {
        playing = true;                     // Start the loop in run();
        gameThread = new Thread(this);      // Initialise gameThread with this
        gameThread.start();                 // Start thread
    }

    // Method for handling touch event on screen, basically if there is a touch of the screen
    // we update lifes and score according to the object that was hit by the click
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public synchronized boolean onTouchEvent(MotionEvent motionEvent) {
        int itemWidth = items.get(0).getItemIconBitmap().getWidth();
        if (playing) {
            // Event that is fired when user interacts with screen
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Add click effect when user clicks
                    clickEffects.add(new ClickEffect(context, clickEffectIconName, motionEvent.getX(), motionEvent.getY()));

                    // For every coordinates in the list (in reverse order, so we click the one on top if
                    // there are overlapping images)
                    int userX, userY, x1, x2, y1, y2, length = coordinates.size();
                    for (int i = length - 1; i >= 0; i--) {
                        // Get user coordinates and pictures coordinates
                        userX = (int) motionEvent.getX();
                        userY = (int) motionEvent.getY();
                        x1 = coordinates.get(i)[0];
                        x2 = x1 + itemWidth;
                        y1 = coordinates.get(i)[1];
                        y2 = y1 + itemWidth;

                        // Check if the touch is inside the boundaries of any of the icon images
                        if (userX > x1 && userX < x2 && userY > y1 && userY < y2) {
                            if (i >= itemFromSpecialTypeNum && i < itemFromSpecialTypeNum + (itemFromTypeNum * 2)) {
                                // If bad item is hit
                                lifes--;
                                items.get(i).goToStart();
                            } else if (i < itemFromSpecialTypeNum) {
                                score++;
                                items.get(i).goToStart();
                            } else if (items.get(i).getIconName().equals("coin")) {
                                money++;
                                items.get(i).goToStart();
                            } else if (items.get(i).getIconName().equals("life")) {
                                lifes++;
                                items.get(i).goToStart();
                            } else if (items.get(i).getIconName().equals("puzzle_part")) {
                                items.get(i).goToStart();
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("PUZZLE_PARTS", settings.getInt("PUZZLE_PARTS", 0) + 1);
                                editor.apply();
                            }
                            // If lifes are 0, player has lost
                            if (lifes == 0) {
                                gameOver(getContext());
                                break;
                            }
                            break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        return super.onTouchEvent(motionEvent);
    }

    // Method for ending the game, saving the results and opening the Game Over screen
    @SuppressLint("ApplySharedPref")
    public void gameOver(Context context) {
        // Stop the loop for every player, so the game is over only once
        playing = false;

        // Check if the user is logged in
        if (user != null) {
            // Check if the device is connected to the Internet
            if (checkIsConnected()) {
                // Setup ValueEventListener back-end query to read from the database
                DatabaseReference refMoney = database.getReference()
                        .child("users")
                        .child(user.getUid())       // Current user's uID
                        .child("money");

                // Read query and listen for changes
                refMoney.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Create and parse the info from the database - money
                        money += Integer.parseInt(String.valueOf(dataSnapshot.getValue()));

                        // Setup ValueEventListener back-end query to read from the database
                        DatabaseReference refHighscore = database.getReference()
                                .child("users")
                                .child(user.getUid())       // Current user's uID
                                .child("highscore_classic");

                        // Read query and listen for changes
                        refHighscore.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Create and parse the info from the database - highscore
                                int highscoreFromDatabase = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));

                                DatabaseReference refUsername = database.getReference()
                                        .child("users")
                                        .child(user.getUid())       // Current user's uID
                                        .child("name");

                                refUsername.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        String username = String.valueOf(dataSnapshot.getValue());

                                        // Move to next activity (Game Over)
                                        Intent intent = new Intent(context, GameOverActivity.class);
                                        intent.putExtra("SCORE", score);

                                        // If puzzle is full
                                        if (settings.getInt("PUZZLE_PARTS", 0) >= 9) {
                                            money += 100;
                                            intent.putExtra("MONEY", money);
                                            intent.putExtra("PUZZLE_FULL", true);
                                        } else {
                                            intent.putExtra("MONEY", money);
                                            intent.putExtra("PUZZLE_FULL", false);
                                        }
                                        // Update money in database
                                        refMoney.setValue(money);
                                        intent.putExtra("GAME_MODE", "classic");

                                        int highscore = highscoreFromDatabase;

                                        // Check if there is new highscore
                                        if (score > highscoreFromDatabase) {
                                            highscore = score;
                                            refHighscore.setValue(score);
                                        }

                                        intent.putExtra("HIGHSCORE", highscore);

                                        // Update highscores
                                        DatabaseReference refHighscores = database.getReference()
                                                .child("highscores_classic")
                                                .child(username);
                                        refHighscores.setValue(highscore);

                                        // Update games count
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putInt("GAMES_COUNT", (settings.getInt("GAMES_COUNT", 0) + 1));
                                        editor.commit();

                                        context.startActivity(intent);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        Log.e(TAG, databaseError.toString());
                                        context.startActivity(new Intent(context, GameOverActivity.class).putExtra("SCORE", score).putExtra("GAME_MODE", "classic"));
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e(TAG, databaseError.toString());
                                context.startActivity(new Intent(context, GameOverActivity.class).putExtra("SCORE", score).putExtra("GAME_MODE", "classic"));
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, databaseError.toString());
                        context.startActivity(new Intent(context, GameOverActivity.class).putExtra("SCORE", score).putExtra("GAME_MODE", "classic"));
                    }
                });
            } else {
                // Show Toast on the main thread, gameOver may run on the game thread
                post(() -> Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show());

                // Move to next activity (Game Over)
                Intent intent = new Intent(context, GameOverActivity.class);
                intent.putExtra("SCORE", score);
                intent.putExtra("GAME_MODE", "classic");

                context.startActivity(intent);
            }
        } else {
            // Move to next activity (Game Over)
            Intent intent = new Intent(context, GameOverActivity.class);
            intent.putExtra("SCORE", score);
            intent.putExtra("GAME_MODE", "classic");

            context.startActivity(intent);
        }

    }


    private boolean checkIsConnected() {
        // Get connectivity manager
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
