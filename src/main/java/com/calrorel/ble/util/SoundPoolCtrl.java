/*
 * Plays one alarm sound through a single MediaPlayer and tracks whether it is playing and which
 * guid started it. player() starts playback, or while the sound plays it counts repeated requests.
 * stop() pauses the sound for the guid that started it, or for any caller passing an empty guid.
 * The completion listener clears the playing flag, so the next player() call starts the sound
 * again.
 */
package com.calrorel.ble.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.calrorel.ble.R;

public class SoundPoolCtrl {

    private int playerId = 0;
    protected Context mcont;
    /**
     * Static, so the count is shared by all instances and never reset; it only advances while a
     * sound is playing.
     */
    protected static int playerCount = 0 ;//播放计数器
    AudioManager mAudioM = null;

    String TAG = "SoundPoolCtrl";
    MediaPlayer mediaPlayer;
    boolean isPlayer = false;//标识是否正在播放
    String mGuid = "";


    /**
     * Loads the alarm sound once per instance, and every later call reuses this player.
     */
    public SoundPoolCtrl(Context cont) {

        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(cont, R.raw.alarm_37);
        }

    }
    public void player(String guid) {
        Log.i(TAG, "player isPlayer:" + isPlayer + ";guid:" + guid);
        if (isPlayer) {
            playerCount++;
            // Example: while the sound plays, the 10th, 20th, 30th and later requests pause and
            // start it again, and the requests in between only increase the counter.
            if (playerCount%10==0){
                stopPlayer();//停止
                startPlayer();
                isPlayer = true;
            }
        }else {
            startPlayer();

            // Only the guid of the call that started playback is stored; calls with other guids
            // while it plays leave it unchanged.
            mGuid = guid;
            isPlayer = true;
        }
    }
    private void startPlayer(){
        // The completion listener is registered again after start on every call.
        mediaPlayer.start();
        //播放完成监听
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isPlayer = false;
                //播放完成
                if (!isPlayer) {
                    Log.i(TAG, "is over");
                }
            }
        });
    }

    public void stop(String guid) {
        Log.i(TAG, "stop isPlayer:" + isPlayer + ";guid:" + guid);
        //判断是否正在播放  不是，返回
        if (!isPlayer) return;
        //判断是否给了guid这个参数；
        if (TextUtils.isEmpty(guid) || (guid.equals(mGuid))) {
            //停止
            stopPlayer();//停止
            mGuid = "";
        }
    }

    private void stopPlayer(){

        isPlayer = false;
        try {
            // pause keeps the playback position, so a later start resumes from that point rather
            // than from the beginning; any exception from pause is only printed.
            mediaPlayer.pause();//停止
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs each focus change and never alters playback.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {//Value(值)：AudioManager.AUDIOFOCUS_LOSS_TRANSIENT 
                //理解：我可以在后台播放音频，但是不能再发出声音（播放声音）
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){//Value(值)：AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                //理解：我可以继续播放音频，但是播放音频的声音但不能影响其他应用的声音
                Log.d(TAG, "有应用申请了短焦点 我压低声音  AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:" + focusChange);
            }else if (focusChange == AudioManager.AUDIOFOCUS_GAIN){//Value(值)：AudioManager.AUDIOFOCUS_GAIN
                //理解：当其他应用申请焦点之后又释放焦点会触发此回调,此时可以恢复播放音乐
                Log.d(TAG, "AUDIOFOCUS_GAIN");
            }else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {//Value(值)：AudioManager.AUDIOFOCUS_LOSS
                Log.d(TAG, "AUDIOFOCUS_LOSS");
            } else if (focusChange == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {//Value(值)：AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                Log.d(TAG, "永久获取媒体焦点（播放音乐）现在没有播放 AUDIOFOCUS_REQUEST_GRANTED");
            } else {
                Log.i(TAG, "focusChange:" + focusChange);
            }
        }

    };
}
