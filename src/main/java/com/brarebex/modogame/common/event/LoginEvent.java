/*
 * Immutable event holding one GameModel, set at construction and read back through getGame; it may
 * be null.
 */
package com.brarebex.modogame.common.event;

import com.brarebex.modogame.model.GameModel;

public class LoginEvent {
    private GameModel game;

    public LoginEvent(GameModel game) {
        this.game = game;
    }

    public GameModel getGame() {
        return game;
    }
}
