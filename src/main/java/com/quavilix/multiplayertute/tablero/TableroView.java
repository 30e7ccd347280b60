/*
 * A card-game board view for one match: it turns touches into card moves, button actions and a
 * paid opponent-picture view, and it opens a translucent result or confirmation screen. The
 * constructor reads the match id and player count from the hosting activity's Intent and prepares
 * sizes, sounds and one default avatar per player. onTouchEvent and openTransparentActivity both
 * dereference partida, so it has to be assigned before the view gets a touch or any state is
 * opened. openTransparentActivity fills the shared ParametrosActivityBean from GlobalBean with
 * texts and click listeners for a numbered state, then starts TransparentActivity for a result.
 */
package com.quavilix.multiplayertute.tablero;

import act.TrackingReceiver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.chat.ChatActivity;
import com.quavilix.multiplayertute.client.ClienteJuegos;
import com.quavilix.multiplayertute.tienda.BillingBean;
import com.quavilix.multiplayertute.tienda.ComplementoBean;
import com.quavilix.multiplayertute.tienda.TiendaActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ImageUtil;
import com.quavilix.multiplayertute.util.JSONAsyncTask;
import com.quavilix.multiplayertute.util.JSONAsyncTaskMessage;
import com.quavilix.multiplayertute.util.OnAsyncTaskMessage;
import com.quavilix.multiplayertute.util.ParametrosActivityBean;
import com.quavilix.multiplayertute.util.listview.ImageLoader;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;
import com.quavilix.multiplayertute.util.thread.ParpadeaBolitaThread;
import com.quavilix.multiplayertute.util.thread.ParpadeaThread;
import com.quavilix.multiplayertute.util.thread.WaitingThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Registered as a SurfaceHolder.Callback, but its surface callbacks only log or do nothing; all
 * drawing refreshes go through invalidate.
 */
public class TableroView extends View implements SurfaceHolder.Callback {

    public int vez = -1;

    boolean refrescaPartidaActualizaPuntos = true;
    boolean refrescaPartidaReparte = true;
    public String waitingText = " ";
    public String initWaitingText = " ";
    public String waitingText_sta1 = "";
    public String waitingText_sta2 = "";
    public boolean primeraJugada = true;
    /**
     * Connection-quality labels loaded from string resources in the constructor, alongside
     * waitingText_sta1.
     */
    public String latencia_ok = "";
    public String latencia_ko = "";
    public String latencia_m = "";
    // Último estado abierto en la actividad transparente, para no abrir el mismo dos veces
    public int transparentActivityOpened = -1;
    /**
     * The hosting activity, kept for dialogs, toasts, intents and resource strings; it is the same
     * object getContext returns.
     */
    Activity cont;
    ParpadeaBolitaThread parpadeaBolitaThread;
    ParpadeaThread parpadeathread;
    WaitingThread waitingthread;
    int contador;
    int mano;
    /**
     * Passed by suspende, pierdeCambios and rendirse as the turn for the dialog. The constructor
     * does not set it, so it holds Java's default 0 until something assigns it.
     */
    int turno;
    int jugada;
    int estado;
    /**
     * Count of unread chat messages: mirrored on the activity badge, reset to 0 when the chat
     * button is pressed, and sent to TransparentActivity as an extra.
     */
    int newChatMsj;
    ClienteJuegos cliSocket;
    String id_partida;
    /**
     * Player count from the Intent (4 when the extra is absent); it sizes usuarioImageView and is
     * handed to dim.calculaBanderas.
     */
    protected int NUM_JUG;
    protected boolean drawTurno;
    ProgressDialog pg;
    protected ImageView[] usuarioImageView;
    public Dimension dim;
    public Partida partida;
    public ImageLoader imageLoader;
    /**
     * Blink flags flipped by parpadeaBolita and parpadeaVida; two flips return a flag to its
     * starting value.
     */
    private boolean bolitaVisible;
    private boolean vidaVisible;
    private SoundManager soundManager;
    public ConfiguracionManager cm;
    MensajesManager msg;
    /**
     * Request code for startActivityForResult; nothing here assigns it, so it is 0 unless set
     * elsewhere.
     */
    int requestCode;
    public ProgressDialog progressDialog;
    protected String asistir;

    /**
     * Setup order matters: dim has to be resolved before calculaBanderas, the loading dialog text
     * and the string lookups below, all of which go through dim.getRes().
     */
    public TableroView(Activity activity) {
        super(activity);
        cont = activity;
        TrackingReceiver.event(cont, "ABRE_TABLERO");
        soundManager = GlobalBean.getSoundManager();
        cm = new ConfiguracionManager(cont);
        msg = new MensajesManager(cont);
        imageLoader = new ImageLoader(cont.getApplicationContext());
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        System.gc();

        // Both extras come from the Intent that started the hosting activity; when the id extra is
        // missing id_partida is null and the chat intent carries null.
        id_partida = ((Activity) getContext()).getIntent().getStringExtra("com.quavilix.multiplayertute.tablero.id_partida");
        NUM_JUG = ((Activity) getContext()).getIntent().getIntExtra("com.quavilix.multiplayertute.tablero.NUM_JUG", 4);

        dim = GlobalBean.getDim();

        // A Dimension cached in GlobalBean is reused; only when none exists is one built from the
        // display's width and height.
        if (dim == null) {
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            dim = new Dimension(display.getWidth(), display.getHeight(), getResources());
        }

        // Called on every construction, including when the cached Dimension is reused, so its data
        // matches this board's player count.
        dim.calculaBanderas(NUM_JUG);

        drawTurno = false;
        pg = new ProgressDialog(getContext());
        pg.setMessage(dim.getRes().getString(R.string.text_loading));

        // Required by openTransparentActivity, which snapshots the board with getDrawingCache.
        setDrawingCacheEnabled(true);

        bolitaVisible = true;
        vidaVisible = true;

        waitingText_sta1 = dim.getRes().getString(R.string.ta_esperando_robe1);
        latencia_ok = dim.getRes().getString(R.string.ta_latencia_ok);
        latencia_m = dim.getRes().getString(R.string.ta_latencia_m);
        latencia_ko = dim.getRes().getString(R.string.ta_latencia_ko);
        initWaitingText = " ";
        GlobalBean.d("MainGamePanel create: turno=" + Integer.toString(turno));

        // One avatar per player, each starting as the no_user_image drawable with rounded corners
        // of radius 8.
        usuarioImageView = new ImageView[NUM_JUG];
        for (int i = 0; i < NUM_JUG; i++) {
            usuarioImageView[i] = new ImageView(cont);
            usuarioImageView[i].setImageBitmap(ImageUtil.getRoundedCornerBitmap(dim.getRes().getDrawable(R.drawable.no_user_image), 8, true));
        }
    }

    /**
     * Three paths: on the local turn (turn 0 and no automated move) cards can be dragged and
     * buttons 0 to 7 pressed; off turn a down event only tests buttons 0 to 4; any other off-turn
     * event only releases buttons on lift. Returning true for every event keeps the move and up
     * events of a gesture coming to this view.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Stays false unless a card or button takes the down event; the opponent-picture check
        // further down runs only when nothing was hit.
        boolean touched = false;
        // Comprobamos si es nuestro turno
        if ((partida.getTurno() == 0) && (!partida.isMueveAndroid())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each card lies over the one before it, so the last drawn is tested first. The turn
                // is checked again on each pass because touching a card can change it.
                for (int i = partida.cartas_mesa[0].size() - 1; i >= 0 && partida.getTurno() == 0; i--) {
                    // Move and up handling later act on whichever card reports isTouched, not on
                    // this index.
                    touched = partida.cartas_mesa[0].get(i).handleActionDown((int) event.getX(), (int) event.getY());
                    if (touched) {
                        // Size 1 while the card is held; the up handler sets it back to 0.
                        partida.cartas_mesa[0].get(i).setTamano(1);
                        GlobalBean.d("onTouchEvent: tocada la carta: " + Integer.toString(i));
                        break;
                    }
                }

                // Buttons are tested only when no card took the touch, so a card lying over a
                // button wins.
                if (!touched) {
                    for (int i = 0; i <= 7; i++) {
                        touched = partida.botones[i].handleActionDown((int) event.getX(), (int) event.getY());
                        if (touched) {
                            // Button 2 asks to surrender through the state 10 dialog, button 3
                            // opens the chat, and buttons 4, 5 and 7 all call canta for seat 0 and
                            // refresh the move timer; buttons 0, 1 and 6 are only logged.
                            switch (i) {
                                case 2:
                                    soundManager.playSound(SoundManager.PULSABOTONERA);
                                    this.rendirse();
                                    break;
                                case 3:
                                    newChatMsj = 0;
                                    partida.soundManager.playSound(SoundManager.PULSABOTONERA);

                                    ((TableroOnlineActivity) this.getContext()).setBadgeText(newChatMsj);

                                    Intent intent2 = new Intent(this.getContext(), ChatActivity.class);
                                    intent2.putExtra("com.quavilix.multiplayertute.chat.partida", id_partida);
                                    this.getContext().startActivity(intent2);

                                    // The chat screen opens on the down event, so the pressed
                                    // state is cleared here instead of waiting for the lift.
                                    partida.botones[3].setTouched(false);
                                    break;
                                case 4:
                                    soundManager.playSound(SoundManager.PULSABOTONERA);
                                    partida.canta(0, true);
                                    partida.enviaRefrescaTiempo();
                                    break;
                                case 5:
                                    soundManager.playSound(SoundManager.PULSABOTONERA);
                                    partida.canta(0, true);
                                    partida.enviaRefrescaTiempo();
                                    break;
                                case 7:
                                    soundManager.playSound(SoundManager.PULSABOTONERA);
                                    partida.canta(0, true);
                                    partida.enviaRefrescaTiempo();
                                    break;
                            }
                            GlobalBean.d("onTouchEvent: tocada el boton: " + Integer.toString(i));
                            break;
                        }
                    }
                }
            }

            // Each held card follows the finger and is lifted by the pluscarta dimension; with the
            // finger at y=500 and pluscarta 60 px, the card's y becomes 440.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                for (int i = partida.cartas_mesa[0].size() - 1; i >= 0; i--) {
                    if (partida.cartas_mesa[0].get(i).isTouched() == true) {
                        partida.cartas_mesa[0].get(i).setTamano(1);
                        partida.cartas_mesa[0].get(i).setX((int) event.getX());
                        partida.cartas_mesa[0].get(i).setY((int) event.getY() - Math.round(getResources().getDimension(R.dimen.pluscarta)));
                        GlobalBean.d("onTouchEvent: muevo la carta: " + Integer.toString(i) + " X=" + Integer.toString((int) event.getY()) + " X="
                                + Integer.toString((int) event.getY()));
                    }
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Buttons 0 to 7 are released on every lift of the finger.
                partida.botones[0].setTouched(false);
                partida.botones[1].setTouched(false);
                partida.botones[2].setTouched(false);
                partida.botones[3].setTouched(false);
                partida.botones[4].setTouched(false);
                partida.botones[5].setTouched(false);
                partida.botones[6].setTouched(false);
                partida.botones[7].setTouched(false);

                // A held card dropped in rect_0_contiene and marked movable is played; one dropped
                // in rect_aux_contiene is exchanged when compruebaIntercambio allows it and seat 0
                // holds both hand and turn; any other drop sends the card back to its original
                // position and vibrates.
                for (int i = 0; i < partida.cartas_mesa[0].size(); i++) {
                    if (partida.cartas_mesa[0].get(i).isTouched() == true) {
                        Carta c_mueve = partida.cartas_mesa[0].get(i);
                        c_mueve.setTamano(0);
                        // The drop zone is tested against the card's stored x and y, which the
                        // move handler last set from the finger.
                        if ((dim.rect_0_contiene.contains(c_mueve.getX(), c_mueve.getY())) && (c_mueve.isMovible() == true)) {
                            partida.mueveCarta(i, 0, true);
                        } else {
                            if ((dim.rect_aux_contiene.contains(c_mueve.getX(), c_mueve.getY()))
                                    && (partida.compruebaIntercambio(0, i))
                                    && (partida.getMano() == 0)
                                    && (partida.getTurno() == 0)) {
                                // The card index passed to intercambia is looked up again by suit
                                // and number for the current turn rather than taken from i.
                                partida.intercambia(partida.getTurno(),
                                        partida.buscaCarta(partida.getTurno(), c_mueve.getPalo(), c_mueve.getNumero()), true);
                                partida.enviaRefrescaTiempo();
                            } else {
                                partida.cartas_mesa[0].get(i).setX(partida.cartas_mesa[0].get(i).getOrig_x());
                                partida.cartas_mesa[0].get(i).setY(partida.cartas_mesa[0].get(i).getOrig_y());
                                partida.cartas_mesa[0].get(i).setTouched(false);
                                GlobalBean.d("onTouchEvent: Devuelve a su sitio=" + Integer.toString(i) + " Orig_x:"
                                        + Integer.toString(partida.cartas_mesa[0].get(i).getOrig_x()) + " Orig_y:"
                                        + Integer.toString(partida.cartas_mesa[0].get(i).getOrig_y()));
                                partida.vibra();
                            }
                        }
                    }
                }
            }

            // Only a down event that hit nothing, on the local turn, with the opponent-view
            // feature allowed by the user's billing data, reaches the picture purchase.
            if ((!touched) && (event.getAction() == MotionEvent.ACTION_DOWN) && (GlobalBean.getUsuario().getBilling().isPuedeVerOponente())) {
                // The hit area is a square of side getLadoImagenTablero in the top-right corner,
                // bounds excluded: with width 1080 and side 200, x must lie in 881..1079 and y in
                // 1..199.
                if (((int) event.getX() > (dim.getWidth() - dim.getLadoImagenTablero())) && ((int) event.getX() < dim.getWidth()) && ((int) event.getY() > 0) && ((int) event.getY() < dim.getLadoImagenTablero())) {
                    // An opponent whose profile id is "0" has no picture to show, so the touch
                    // does nothing.
                    if (!"0".equals(GlobalBean.getOponente().getIdPerfil())) {
                        ComplementoBean comp = GlobalBean.getUsuario().getBilling().getCaracteristicaByTag(BillingBean.VerOponente);
                        // A missing price entry (comp null) or too few coins leads to the store
                        // prompt instead of the confirmation.
                        if ((comp != null) && (GlobalBean.getUsuario().getBilling().getCoins() >= comp.getPrecio())) {
                            DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The server charges the price (ACTION 11); the picture opens once it accepts.
                                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                    params.add(new BasicNameValuePair("ACTION", "11"));
                                    params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
                                    params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
                                    params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
                                    JSONAsyncTask cobro = new JSONAsyncTask(cont, GlobalBean.getUriGameServlet(), 11, params);
                                    cobro.setOnMensageListener(new OnAsyncTaskMessage() {
                                        public void notifyAsyncTaskMessage(JSONAsyncTaskMessage m) {
                                            // A null response or any ESTADO other than "OK" shows
                                            // the not-enough-coins toast and opens nothing.
                                            if (m.getJson() != null && "OK".equals(m.getJson().optString("ESTADO"))) {
                                                BillingBean b = GlobalBean.getUsuario().getBilling();
                                                // The local balance drops by its difference from the
                                                // server's COINS: local 50 and server 40 decrement
                                                // by 10; without COINS the default equals the local
                                                // balance, so nothing changes.
                                                b.decrementaCoins(b.getCoins() - m.getJson().optInt("COINS", b.getCoins()));
                                                cont.startActivity(new Intent(cont, TransparentImageActivity.class));
                                            } else {
                                                Toast.makeText(cont, cont.getString(R.string.bil_not_coin), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    cobro.execute("");
                                }
                            };

                            // Empty listener: answering No leaves coins and screen unchanged.
                            DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };

                            // Every "XX" in the template becomes the price, so with a price of 5
                            // each "XX" reads "5"; the price is fetched again from billing, the
                            // same lookup that gave comp.
                            String strImagenDes = cont.getString(R.string.bil_msg_imagen_grandedes).replaceAll("XX", "" + GlobalBean.getUsuario().getBilling().getCaracteristicaByTag(BillingBean.VerOponente).getPrecio());
                            msg.showConfirm(cont.getString(R.string.bil_msg_imagen_grande), strImagenDes, yes, no);
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(cont).create();
                            alertDialog.setTitle(cont.getString(R.string.app_name));
                            alertDialog.setMessage(cont.getString(R.string.bil_not_coin));
                            // Offers a button that opens TiendaActivity so the user can get more
                            // coins.
                            alertDialog.setButton2(cont.getString(R.string.tienda),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Lanzamos la Activity de la tienda
                                            Intent intent = new Intent(cont, TiendaActivity.class);
                                            cont.startActivity(intent);
                                        }
                                    });
                            alertDialog.setIcon(R.drawable.shop);
                            alertDialog.show();
                        }
                    }
                }
            }
        } else if ((!touched) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            // Off turn a down event is tested against buttons 0 to 4 only; button 2 surrenders and
            // button 3 opens the chat, as on the local turn.
            for (int i = 0; i <= 4; i++) {
                touched = partida.botones[i].handleActionDown((int) event.getX(), (int) event.getY());
                if (touched) {
                    switch (i) {
                        case 2:
                            partida.soundManager.playSound(SoundManager.PULSABOTONERA);
                            this.rendirse();
                            break;
                        case 3:
                            newChatMsj = 0;
                            partida.soundManager.playSound(SoundManager.PULSABOTONERA);

                            ((TableroOnlineActivity) this.getContext()).setBadgeText(newChatMsj);

                            Intent intent2 = new Intent(this.getContext(), ChatActivity.class);
                            intent2.putExtra("com.quavilix.multiplayertute.chat.partida", id_partida);
                            this.getContext().startActivity(intent2);

                            partida.botones[3].setTouched(false);
                        case 6:
                            partida.botones[6].isEnable();
                            break;
                    }
                    GlobalBean.d("onTouchEvent: tocada el boton: " + Integer.toString(i));
                    break;
                }
            }
        } else {
            // Off turn, a lift releases buttons 0 to 6.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                partida.botones[0].setTouched(false);
                partida.botones[1].setTouched(false);
                partida.botones[2].setTouched(false);
                partida.botones[3].setTouched(false);
                partida.botones[4].setTouched(false);
                partida.botones[5].setTouched(false);
                partida.botones[6].setTouched(false);
            }
        }
        // Redraws after every event so pressed buttons and dragged cards show at once.
        invalidate();
        return true;
    }

    /**
     * Opens the expiry result (state 3) for the given turn, treated as offline, so its buttons
     * never disconnect the socket.
     */
    public void expira(int turno) {
        this.openTransparentActivity(3, turno, true);
    }

    /**
     * Opens the suspended notice (state 8) using the turno field.
     */
    public void suspende() {
        this.openTransparentActivity(8, turno, true);
    }

    /**
     * Opens the lose-changes confirmation (state 11), the one state besides 12 that shows a board
     * snapshot.
     */
    public void pierdeCambios() {
        this.openTransparentActivity(11, turno, true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        GlobalBean.d("Surface is being created");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Updates the activity badge first, then the stored count, then redraws.
     */
    public void setNewChatMsj(int newChatMsj) {
        ((TableroOnlineActivity) this.getContext()).setBadgeText(newChatMsj);
        this.newChatMsj = newChatMsj;
        this.invalidate();
    }

    /**
     * Adds one unread message and pushes the new total to the activity badge.
     */
    public void plusNewChatMsj() {
        this.newChatMsj++;
        ((TableroOnlineActivity) this.getContext()).setBadgeText(newChatMsj);
        this.invalidate();
    }

    public String getId_partida() {
        return id_partida;
    }

    public void setId_partida(String id_partida) {
        this.id_partida = id_partida;
    }

    public int getEstado() {
        return estado;
    }

    /**
     * Each call flips the flag, so regular calls make the indicator alternate between shown and
     * hidden.
     */
    public void parpadeaBolita() {
        if (bolitaVisible) {
            bolitaVisible = false;
        } else {
            bolitaVisible = true;
        }
    }

    public void setBolitaVisible(boolean bolitaVisible) {
        this.bolitaVisible = bolitaVisible;
    }

    /**
     * Fills the shared ParametrosActivityBean for the given state and starts TransparentActivity
     * for a result. The aceptar and cancelar listeners run inside that activity (they take it from
     * v.getContext()) and finish it with result 1 or 3, disconnecting cliSocket first in some
     * states when the socket is active and offline is false. The bean is cleared and refilled even
     * when the start is skipped because the same state is already open.
     */
    protected void openTransparentActivity(int estado, int turno, boolean offline) {
        // Destroying the cache before building forces a snapshot of the board as it is now instead
        // of a stale one.
        destroyDrawingCache();
        buildDrawingCache();
        Bitmap bmp = getDrawingCache();

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.setScale(0.4f, 0.4f);

        // recreate the new Bitmap
        Bitmap resizedBitmap = null;

        // getDrawingCache can return null, and a board shorter than the screen (an ad banner below
        // it) leaves less than 90% to copy; either failure is reported on a background ErrorHilo and
        // resizedBitmap stays null. Only states 11 and 12 pass that bitmap on; the other states call
        // unsetBitmap.
        try {
            // (int) truncates the 90% height: 1920 gives 1728, 1925 gives 1732.
            resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, dim.getWidth(), (int) (dim.getHeight() * 0.9), matrix, true);
        } catch (RuntimeException e) {
            ErrorHilo hiloError = new ErrorHilo(new ErrorBean("TABLEROOFFLINEVIEW", "openTransparentActivity", "Linea 449", e.getMessage() + " " + e.getCause(),
                    Arrays.toString(Thread.currentThread().getStackTrace())));
            hiloError.start();
        }

        final Intent intent = new Intent(this.cont, TransparentActivity.class);

        // limpia is called on the shared bean before any field for this state is set, and puntos
        // is set for every state below.
        ParametrosActivityBean par = GlobalBean.getParametrosActivity();
        par.limpia();

        // Accept outcomes: states 0 and 3 call enviaOtraVez (a no-op in this class) and return 1;
        // states 1, 5, 8, 9 and 11 return 1; state 10 makes seat 1 the match winner, calls
        // finalPartidaRendirse and returns 3; state 12 returns 3; state 2 finishes without a
        // result.
        OnClickListener aceptar = new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Activity activity = (Activity) v.getContext();
                soundManager.playSound(SoundManager.PULSABOTONERA);

                switch (estado) {
                    case 0:
                        enviaOtraVez(String.valueOf(partida.getTiempoMovimiento()), partida.getNUM_JUG());
                        activity.setResult(1, intent);
                        if (GlobalBean.isSocketActivo()) {
                            if (!offline) {
                                cliSocket.desconecta();
                            }
                        }
                        activity.finish();
                        break;
                    case 1:
                        // In state 1 only a turn other than 1 closes the dialog; with turn 1 the
                        // accept button does nothing.
                        if (turno != 1) {
                            if (GlobalBean.isSocketActivo()) {
                                if (!offline) {
                                    cliSocket.desconecta();
                                }
                            }
                            activity.setResult(1, intent);
                            activity.finish();
                        }
                        break;
                    case 2:
                        activity.finish();
                        break;
                    case 3:
                        enviaOtraVez(String.valueOf(partida.getTiempoMovimiento()), partida.getNUM_JUG());
                        activity.setResult(1, intent);
                        if (GlobalBean.isSocketActivo()) {
                            if (!offline) {
                                cliSocket.desconecta();
                            }
                        }
                        activity.finish();
                        break;
                    case 5:
                        if (GlobalBean.isSocketActivo()) {
                            if (!offline) {
                                cliSocket.desconecta();
                            }
                        }
                        activity.setResult(1, intent);
                        activity.finish();
                        break;
                    case 8:
                        if (!offline) {
                            if (GlobalBean.isSocketActivo()) {
                                cliSocket.desconecta();
                            }
                            activity.setResult(1, intent);
                        } else {
                            activity.setResult(1, intent);
                        }
                        activity.finish();
                        break;
                    case 9:
                        if (!offline) {
                            if (GlobalBean.isSocketActivo()) {
                                cliSocket.desconecta();
                            }
                            activity.setResult(1, intent);
                        } else {
                            activity.setResult(1, intent);
                        }
                        activity.finish();
                        break;
                    case 10:
                        partida.setGanadorPartida(1);
                        partida.finalPartidaRendirse();

                        if (offline) {
                            activity.setResult(3, intent);
                            activity.finish();
                        } else {
                            if (GlobalBean.isSocketActivo()) {
                                cliSocket.desconecta();
                            }
                            activity.setResult(3, intent);
                            activity.finish();
                        }
                        break;
                    case 11:
                        if (GlobalBean.isSocketActivo()) {
                            if (!offline) {
                                cliSocket.desconecta();
                            }
                        }
                        activity.setResult(1, intent);
                        activity.finish();
                        break;
                    case 12:
                        activity.setResult(3, intent);
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        };

        // Cancel outcomes: states 0 and 3 may disconnect and return 1; states 2, 10, 11 and 12
        // return 3 with no disconnect; any other state ignores the button.
        OnClickListener cancelar = new OnClickListener() {

            @Override
            public void onClick(View v) {
                soundManager.playSound(SoundManager.PULSABOTONERA);
                Activity activity = (Activity) v.getContext();
                switch (estado) {
                    case 0:
                        if (GlobalBean.isSocketActivo()) {
                            if (!offline) {
                                cliSocket.desconecta();
                            }
                        }
                        activity.setResult(1, intent);
                        activity.finish();
                        break;
                    case 2:
                        activity.setResult(3, intent);
                        activity.finish();
                        break;
                    case 3:
                        if (GlobalBean.isSocketActivo()) {
                            if (!offline) {
                                cliSocket.desconecta();
                            }
                        }
                        activity.setResult(1, intent);
                        activity.finish();
                        break;
                    case 10:
                        activity.setResult(3, intent);
                        activity.finish();
                        break;
                    case 11:
                        activity.setResult(3, intent);
                        activity.finish();
                        break;
                    case 12:
                        activity.setResult(3, intent);
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        };

        par.setPuntos(partida.getPuntosObtenidos(0));

        String strMsg = "";

        // States absent from this switch, such as 2, get only the points set above.
        switch (estado) {
            // Terminar el juego
            case 0:
                par.unsetBitmap();

                par.setMuestraChat(true);
                // A winner of 0 means the local seat won the match.
                if (partida.getGanadorPartida() == 0) {
                    // The bonus is paid when the dialog is built, before any button is pressed:
                    // with a limit of 10 and 7 coins offline, the balance rises by the
                    // match-creation price.
                    if ((GlobalBean.getUsuario().getBilling().getCoins() < GlobalBean.getLimiteganaoffline()) && (offline)) {
                        GlobalBean.getUsuario().getBilling().incrementaCoins(GlobalBean.getPrecioCreaPartida());
                        strMsg = dim.getRes().getString(R.string.ta_enhorabuena) + " " + partida.getPuntosObtenidos(0) + " " + dim.getRes().getString(R.string.ta_puntos) + "\n\n"
                                + dim.getRes().getString(R.string.ta_ganado1coin) + "\n\n"
                                + dim.getRes().getString(R.string.ta_otravez);
                    } else if (partida.isPrivada()) {
                        strMsg = dim.getRes().getString(R.string.ta_enhorabuena) + " " + partida.getPuntosObtenidos(0) + " " + dim.getRes().getString(R.string.ta_puntos) + "\n\n"
                                + dim.getRes().getString(R.string.ta_otravez);
                    } else {
                        strMsg = dim.getRes().getString(R.string.ta_enhorabuena) + " " + partida.getPuntosObtenidos(0) + " " + dim.getRes().getString(R.string.ta_puntos);

                    }
                    par.setTexto(strMsg);
                    par.setMuestraGana(true);
                    soundManager.playSound(SoundManager.GANAR);
                    // A public online win gets only an Exit button; private or offline wins ask
                    // Yes/No to play again.
                    if ((!partida.isPrivada()) && (!offline)) {
                        par.setTextoCancelar(dim.getRes().getString(R.string.exit_label));
                        par.setOnCancel(cancelar);
                    } else {
                        par.setTextoAceptar(dim.getRes().getString(R.string.yes));
                        par.setOnAceptar(aceptar);
                        par.setTextoCancelar(dim.getRes().getString(R.string.No));
                        par.setOnCancel(cancelar);
                    }
                } else if (partida.getGanadorPartida() != 0) {
                    par.setTexto(dim.getRes().getString(R.string.ta_losiento) + " " + partida.getPuntosObtenidos(0) + " " + dim.getRes().getString(R.string.ta_puntos));
                    par.setMuestraPierde(true);
                    soundManager.playSound(SoundManager.PERDER);
                    par.setTextoCancelar(dim.getRes().getString(R.string.exit_label));
                    par.setOnCancel(cancelar);
                }
                break;

            case 1:
                par.unsetBitmap();
                par.setMuestraReloj(true);
                // Only turn 0 gets text and a button; for any other turn the dialog shows just the
                // clock.
                if (turno == 0) {
                    par.setTexto(dim.getRes().getString(R.string.ta_esperando));
                    par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
                    par.setOnAceptar(aceptar);
                }
                break;

            case 3:
                par.unsetBitmap();
                par.setMuestraReloj(true);
                par.setMuestraChat(true);
                // An expiry where the local seat is the winner means the opponent's time ran out;
                // the offline bonus here uses the join price instead of the creation price, and
                // the win always asks Yes/No.
                if (partida.getGanadorPartida() == 0) {
                    if ((GlobalBean.getUsuario().getBilling().getCoins() < GlobalBean.getLimiteganaoffline()) && (offline)) {
                        GlobalBean.getUsuario().getBilling().incrementaCoins(GlobalBean.getPrecioApuntaPartida());
                        strMsg = dim.getRes().getString(R.string.ta_lehaexpirado) + " " + partida.getPuntosObtenidos(0) + " " + dim.getRes().getString(R.string.ta_puntos) + "\n\n" +
                                dim.getRes().getString(R.string.ta_otravez) + "\n\n" +
                                dim.getRes().getString(R.string.ta_ganado1coin);

                    } else {
                        strMsg = dim.getRes().getString(R.string.ta_lehaexpirado) + " " + partida.getPuntosObtenidos(0) + " " + dim.getRes().getString(R.string.ta_puntos) + "\n\n" +
                                dim.getRes().getString(R.string.ta_otravez);

                    }
                    par.setTexto(strMsg);
                    par.setMuestraGana(true);
                    soundManager.playSound(SoundManager.GANAR);
                    par.setTextoAceptar(dim.getRes().getString(R.string.yes));
                    par.setOnAceptar(aceptar);
                    par.setTextoCancelar(dim.getRes().getString(R.string.No));
                    par.setOnCancel(cancelar);

                } else if (partida.getGanadorPartida() != 0) {
                    par.setTexto(dim.getRes().getString(R.string.ta_tehaexpirado) + " " + partida.getPuntosObtenidos(0) + " " + dim.getRes().getString(R.string.ta_puntos));
                    par.setMuestraPierde(true);
                    soundManager.playSound(SoundManager.PERDER);
                    par.setTextoCancelar(dim.getRes().getString(R.string.exit_label));
                    par.setOnCancel(cancelar);
                }
                break;

            case 5:
                par.unsetBitmap();
                if (turno == 0) {
                    // The points in both surrender messages are the fixed number 3, not the score
                    // from partida.
                    par.setTexto(dim.getRes().getString(R.string.ta_finalizadatehasrendido) + " " + 3 + " " + dim.getRes().getString(R.string.ta_puntos));
                    par.setMuestraPierde(true);
                    soundManager.playSound(SoundManager.PERDER);
                } else {
                    par.setTexto(dim.getRes().getString(R.string.ta_finalizadaseharendido) + " " + 3 + " " + dim.getRes().getString(R.string.ta_puntos));
                    par.setMuestraGana(true);
                    soundManager.playSound(SoundManager.GANAR);
                }
                par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
                par.setOnAceptar(aceptar);
                break;

            case 8:
                par.unsetBitmap();
                par.setMuestraReloj(true);
                par.setMuestraChat(true);
                // The resource text is wrapped in Spanish opening and closing exclamation marks.
                par.setTexto("¡" + dim.getRes().getString(R.string.la_tehaexpirado) + "!");
                par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
                par.setOnAceptar(aceptar);
                break;

            case 9:
                par.unsetBitmap();
                par.setMuestraReloj(true);
                par.setMuestraChat(false);
                par.setTexto(dim.getRes().getString(R.string.ta_teharendido) + " " + partida.getPuntosObtenidos(0) + " " + dim.getRes().getString(R.string.ta_puntos));
                par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
                par.setOnAceptar(aceptar);
                break;

            case 10:
                par.setMuestraChat(false);
                par.unsetBitmap();
                par.setMuestraPierde(true);

                par.setTexto(dim.getRes().getString(R.string.ta_rendirte));
                par.setTextoAceptar(dim.getRes().getString(R.string.yes));
                par.setOnAceptar(aceptar);
                par.setTextoCancelar(dim.getRes().getString(R.string.No));
                par.setOnCancel(cancelar);

                break;

            // Pierde los cambios
            case 11:
                // States 11 and 12 show the board snapshot; if the capture failed the bean gets a
                // null bitmap.
                par.setMuestraChat(false);
                par.setBitmap(resizedBitmap);
                par.setTexto(dim.getRes().getString(R.string.ta_pierdecambios));
                par.setTextoAceptar(dim.getRes().getString(R.string.yes));
                par.setOnAceptar(aceptar);
                par.setTextoCancelar(dim.getRes().getString(R.string.No));
                par.setOnCancel(cancelar);

                break;

            case 12:
                par.setMuestraChat(false);
                par.setBitmap(resizedBitmap);
                par.setTexto(dim.getRes().getString(R.string.ta_desearobar));
                par.setTextoAceptar(dim.getRes().getString(R.string.yes));
                par.setOnAceptar(aceptar);
                par.setTextoCancelar(dim.getRes().getString(R.string.No));
                par.setOnCancel(cancelar);

                break;
        }

        // Extras give TransparentActivity the match id and unread chat count.
        intent.putExtra("com.quavilix.multiplayertute.tablero.TApartida", id_partida);
        intent.putExtra("com.quavilix.multiplayertute.tablero.TAnewChatMsj", newChatMsj);

        // The same state is never started twice in a row: a second rendirse finds estado equal to
        // transparentActivityOpened and starts nothing. Only a different state, or resetting the
        // public field, opens the dialog again.
        if (estado != transparentActivityOpened) {
            transparentActivityOpened = estado;
            ((Activity) this.getContext()).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Envía la petición de jugar otra partida.
     */
    protected void enviaOtraVez(final String tiempoMovimiento, final int NUM_JUG) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Asks for confirmation to surrender (state 10) with offline false, so accepting disconnects
     * an active socket.
     */
    public void rendirse() {
        this.openTransparentActivity(10, turno, false);
    }

    public void finalPartida(int tipo_cante) {
    }

    /**
     * Each call flips vidaVisible, the same toggle parpadeaBolita applies to bolitaVisible.
     */
    public void parpadeaVida() {
        if (vidaVisible) {
            vidaVisible = false;
        } else {
            vidaVisible = true;
        }
    }

    public void setVidaVisible(boolean vidaVisible) {
        this.vidaVisible = vidaVisible;
    }

    public boolean getVidaVisible() {
        return vidaVisible;
    }

    public void paraTiempo() {
    }

    public Partida getPartida() {
        return partida;
    }

}
