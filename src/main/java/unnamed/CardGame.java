package unnamed;

/**
 * Turn-based card state machine. Hands (slotData rows), the deck (rankRow) and the pile
 * (freeSlots) are byte lists ended by 127, so every list needs one spare slot.
 */
public class CardGame extends TrackPack {
  private int dealer = 0;
  private int leader = 0;
  private int pendingState = 0;
  private boolean roundStarted;
  private int delay = 0;
  private int prevChoice;
  private int lastChoice;
  private int state = -1;


  public CardGame() {
  }

  private int nextPlayer (int playerIndex) {
    // Wraps around, so the last player is followed by player 0.
    return (playerIndex + 1) % getPlayerCount();
  }

  private int getFirstPlayer() {
    return Engine.version == 1 ? 0 : 1;
  }

  /**
   * Adds the round's points to the player's level and returns them. State 51 moves a point from
   * the player at isIdle() only if it has one. State 61 gives 2 up to level 7, otherwise 1 (level
   * 7 becomes 9).
   */
  private byte applyCardEffect (int player, byte result) {
    switch (state) {
      case 3:
      case 31:
      case 71:
        ++players[player].level;
        result = 1;
        break;
      case 21:
        ++players[player].level;
        result = 1;
        break;
      case 41:
        players[player].level += result;
        break;
      case 51:
        if (players[players[player].isIdle()].level > 0) {
          ++players[player].level;
          --players[players[player].isIdle()].level;
          result = 1;
        }
        else {
          result = 0;
        }
        break;
      case 61:
        result = (byte) (players[player].level <= 7 ? 2 : 1);
        players[player].level += result;
        break;
      default:
        result = 0;
        break;
    }
    return result;
  }

  /**
   * Returns the winning player, 2 for equal values, or 127 for an unknown state. A set flagsB
   * entry means the lower value wins. States 41 to 61 always give the dealer.
   */
  private int compareCards (int cardState, byte selection, int optionA, int optionB) {

    int result = 127;
    switch (cardState) {
      case 3:
      case 21:
      case 31:
      case 71:
        if (optionA == optionB) {
          result = 2;
        }
        else if (flagsB[selection]) {
          result = (optionA < optionB ? 0 : 1);
        }
        else {
          result = (optionA > optionB ? 0 : 1);
        }
        break;
      case 41:
      case 51:
      case 61:
        result = dealer;
        break;
    }

    return result;
  }

  // returns the winning player, 2 for a draw, 127 while the game goes on
  private byte getGameWinner() {
    // In version 1 a player with an empty hand loses. In version 2 the demo ends after two rounds
    // on levels; otherwise the first player to reach level 9 wins.
    byte winner = 127;
    switch (Engine.version) {
      case 1: {
        int result = 127;
        for (int player = 0; player < getPlayerCount(); ++player) {
          if (computeRanks (player) <= 0) {
            result = player == 0 ? 1 : 0;
          }
        }
        winner = (byte) result;
        break;
      }
      case 2:
        if (AppSettings.isDemo && Engine.lastTick >= 2) {
          winner = players[0].level > players[1].level ? (byte) 0
              : players[0].level < players[1].level ? (byte) 1 : (byte) 2;
          break;
        }
        for (int player = 0; player < getPlayerCount(); ++player) {
          if (players[player].level >= 9) {
            winner = (byte) player;
            break;
          }
        }
        break;
    }
    return winner;
  }

  /**
   * Counts a hand's cards up to the 127 end marker, which must be present.
   */
  private int computeRanks (int player) {
    int index = 0;
    while (slotData[player][index] != 127) {
      ++index;
    }
    return index;
  }

  /**
   * Rounds 21, 31 and 71 end when a hand runs empty; rounds 41 to 61 end after a single trick.
   */
  private byte isRoundOver() {
    byte result = 0;
    switch (state) {
      case 21:
      case 31:
      case 71:
        for (int player = 0; player < getPlayerCount(); ++player) {
          if (computeRanks (player) <= 0) {
            result = 1;
          }
        }
        break;
      case 41:
      case 51:
      case 61:
        result = 1;
        break;
      default:
        result = 0;
    }
    return result;
  }

  /**
   * Deals cards from the deck top in turn and appends them to the hands. With 2 players and 3
   * cards each, player 0 gets deck cards 0, 2 and 4. The rest of the deck then moves down. The
   * index array allows at most two players.
   */
  private void dealCards (int cardsPerPlayer) {
    int tmp = getPlayerCount() * cardsPerPlayer;
    int count = 0;
    int[] index = new int[2];
    for (int i = 0; i < getPlayerCount(); ++i) {
      index[i] = 0;
      while (slotData[i][index[i]] != 127) {
        index[i]++;
      }
    }
    int i = 0;
    int j = tmp;
    while  (i < tmp) {
      // deal next card to each player
      for (int player = 0; player < getPlayerCount(); ++player) {
        slotData[player][index[player] + count] = rankRow[i];
        slotData[player][index[player] + count + 1] = 127;
        i ++;
      }
      ++ count;
    }
    for (; rankRow[j] != 127; ++j) {
      rankRow[j - tmp] = rankRow[j];
    }
    rankRow[j - tmp] = 127;
  }

  /**
   * Moves all hands onto the pile, appends the pile to the end of the deck, and leaves every hand
   * and the pile empty.
   */
  private void collectCards() {
    int count = 0;
    while (freeSlots[count] != 127) {
      ++count;
    }
    for (int player = 0; player < getPlayerCount(); ++player) {
      for (int i = 0; slotData[player][i] != 127; ++i) {
        freeSlots[count] = slotData[player][i];
        ++count;
      }
    }
    freeSlots[count] = 127;
    count = 0;
    while (rankRow[count] != 127) {
      ++count;
    }

    for (int i = 0; freeSlots[i] != 127; ++i) {
      rankRow[count + i] = freeSlots[i];
      rankRow[count + i + 1] = 127;
    }

    for (int player = 0; player < getPlayerCount(); ++player) {
      slotData[player][0] = 127;
    }
    freeSlots[0] = 127;
  }

  /**
   * Puts every top card onto the pile, shifts each hand up one, and puts the whole pile under the
   * hand of player pile.
   */
  private void collectToPile (int pile) {
    int count = 0;
    while (freeSlots[count] != 127) {
      ++count;
    }
    for (int player = 0; player < getPlayerCount(); ++player) {
      freeSlots[count] = slotData[player][0];
      ++count;
    }
    freeSlots[count] = 127;
    for (int player = 0; player < getPlayerCount(); ++player) {
      int i = 0;
      while (slotData[player][i] != 127) {
        slotData[player][i] = slotData[player][i + 1];
        ++i;
      }
      if (player == pile) {
        // The shift loop stops at the hand's old length, so one less is where the end marker now
        // sits.
        i--;
        for (int j = 0; freeSlots[j] != 127; ++j) {
          slotData[player][i + j] = freeSlots[j];
          slotData[player][i + j + 1] = 127;
        }
        freeSlots[0] = 127;
      }
    }
  }

  // on a draw all top cards go back to the deck, else the winner keeps his card and the loser's goes to the deck
  private void resolveTrick (int winner) {
    // Both ends are found before any card moves, because cards are appended at these positions.
    int pileEnd;
    for (pileEnd = 0; freeSlots[pileEnd] != 127; pileEnd++) {
    }
    int deckEnd;
    for (deckEnd = 0; rankRow[deckEnd] != 127; deckEnd++) {
    }
    if (winner == 2) {
      for (int player = 0; player < getPlayerCount(); player++, deckEnd++) {
        rankRow[deckEnd] = slotData[player][0];
      }
      rankRow[deckEnd] = 127;
      for (int player = 0; player < getPlayerCount(); player++) {
        for (int i = 0; slotData[player][i] != 127; i++) {
          slotData[player][i] = slotData[player][i + 1];
        }
      }
    }
    else {
      for (int player = 0; player < getPlayerCount(); player++) {
        if (player == winner) {
          freeSlots[pileEnd++] = slotData[player][0];
          freeSlots[pileEnd++] = 127;
          int i;
          for (i = 0; slotData[player][i] != 127; i++) {
            slotData[player][i] = slotData[player][i + 1];
          }
          i--;
          // pileEnd is reused here as a loop index; the pile goes under the winner's hand and is
          // then emptied.
          for (pileEnd = 0; freeSlots[pileEnd] != 127; pileEnd++) {
            slotData[player][i + pileEnd] = freeSlots[pileEnd];
            slotData[player][i + pileEnd + 1] = 127;
          }
          freeSlots[0] = 127;
        }
        else {
          rankRow[deckEnd++] = slotData[player][0];
          rankRow[deckEnd++] = 127;
          for (int i = 0; slotData[player][i] != 127; i++) {
            slotData[player][i] = slotData[player][i + 1];
          }
        }
      }
    }
  }

  /**
   * Picks the state of the next round at random, avoiding long repeats.
   */
  private int chooseState() {
    // The do-while rejects an index only if it matches both of the last two picks, so a round type
    // appears at most twice in a row. The demo picks only states 30 and 70.
    int[] states3 = {20, 30, 40, 50, 60, 70};
    int index;
    if (AppSettings.isDemo) {
      int[] states2 = {30, 70};
      index = TrumpsGame.randomInt (2);
      return states2[index];
    }
    else {
      do {
        index = TrumpsGame.randomInt (6);
      }
      while (index == prevChoice && index == lastChoice);
      prevChoice = lastChoice;
      lastChoice = index;
      return states3[index];
    }
  }

  /**
   * Advances the state machine one step, then passes index to every player. States ending in 0
   * deal on the first pass of a round and hand the lead to the next player. States ending in 1
   * then wait for a move.
   */
  @Override
  public void notifyIndex (int index) {
    switch (state) {
      case 1:
        shuffleDeck();
        players[1].level = players[0].level = 0;
        if (AppSettings.isDemo) {
          dealCards (3);
        }
        else {
          // The whole pack is split evenly; any remainder stays in the deck.
          dealCards (TrackPack.getSize() / getPlayerCount());
        }
        dealer = getFirstPlayer();
        for (int i = 0; i < getPlayerCount(); i++) {
          if (dealer == i) {
            players[i].onFrame (1, maskB, slotData[i]);
          }
          else {
            players[i].onFrame (2, maskB, slotData[i]);
          }
        }
        state = 3;
        break;
      case 2:
        for (int i = 0; i < getPlayerCount(); i++) {
          if (dealer == i) {
            players[i].onFrame (1, maskA , slotData[i]);
          }
          else {
            players[i].onFrame (2, maskA, slotData[i]);
          }
        }
        state = 3;
        break;
      case 5:
        players[0].onFrame (3, maskA,         slotData[0]);
        players[1].onFrame (3, maskA,      slotData[1]);
        state = 6;
        break;
      case 10:
        shuffleDeck();
        leader = dealer = getFirstPlayer();
        pendingState = state = chooseState();
        // Brings maskA, the 11-byte result record filled by processMove, back to the values
        // held in maskB.
        for (int i = 0; i < 11; i++) {
          maskA[i] = maskB[i];
        }
        players[1].level = players[0].level = 0;
        roundStarted = true;
        break;
      case 11:
        players[0].onFrame (7, maskA, slotData[0]);
        players[1].onFrame (7, maskA, slotData[1]);
        state = 6;
        break;
      case 12:
        collectCards();
        pendingState = state = chooseState();
        // Counts finished rounds; the demo ends once this reaches 2.
        ++Engine.lastTick;
        roundStarted = true;
        break;
      case 13:
        roundStarted = true;
        // After a drawn game one more card is dealt to each player and the pending round's
        // animation is replayed.
        dealCards (1);
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (stateToAnimation (pendingState), maskA, slotData[pIndex]);
          }
          else {
            players[pIndex].onFrame (stateToAnimation (pendingState) + 1, maskA, slotData[pIndex]);
          }
        }
        state = nextSubState (pendingState);
        break;
      case 20:
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (3);
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (11, maskA, slotData[pIndex]);
          }
          else {
            players[pIndex].onFrame (12, maskA, slotData[pIndex]);
          }
        }
        state = 21;
        break;
      case 30:
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (1);
        }
        for (int i = 0; i < getPlayerCount(); i++) {
          if (dealer == i) {
            players[i].onFrame (21, maskA, slotData[i]);
          }
          else {
            players[i].onFrame (22, maskA, slotData[i]);
          }
        }
        state = 31;
        break;
      case 40:
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (3);
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (31, maskA, slotData[pIndex]);
          }
          else {
            players[pIndex].onFrame (32, maskA, slotData[pIndex]);
          }
        }
        state = 41;
        break;
      case 50:
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (1);
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (41 , maskA, slotData[pIndex]);
          }
          else {
            players[pIndex].onFrame (42 , maskA, slotData[pIndex]);
          }
        }
        state = 51;
        break;
      case 60 :
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (1);
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (51, maskA, slotData[pIndex]);
          }
          else {
            players[pIndex].onFrame (52, maskA, slotData[pIndex]);
          }
        }
        state = 61;
        break;
      case 70 :
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (1);
          TrumpsGame.logMessage ("C " + "---GS_T_LUCKY_DIP_ROUND_START cards p0 " + " " + computeRanks (0) + " "
                     + " p1 " + " " + computeRanks (1));
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (61, maskA, slotData[pIndex]);
          }
          else {
            players[pIndex].onFrame (62, maskA, slotData[pIndex]);
          }
        }
        state = 71;
        break;
      default:
        break;
    }

    for (int i = 0; i < getPlayerCount(); ++i) {
      players[i].onEvent (index);
    }
  }

  @Override
  public void drawTo (CanvasGraphics g) {
    TrumpsGame.menuLeft.onPaint (g);
  }

  /**
   * move holds the player, category, bonus and command. Command 1 from player 0 restarts the game.
   * Any other command plays both top cards against each other on the category.
   */
  @Override
  public void setData (byte[] move) {
    int previousState = state;
    byte player = move[0];
    byte category = move[1];
    byte command = move[3];
    byte bonus = move[2];
    if (command == 1) {
      if (player == 0) {
        isActive();
      }
    }
    else {
      byte card0 = slotData[0][0];
      byte card1 = slotData[1][0];
      int value0 = TrackPack.readValue (card0, category);
      int value1 = TrackPack.readValue (card1, category);
      int winner = compareCards (state, category, value0, value1);
      if (state == 3) {
        collectToPile (winner);
      }
      else {
        resolveTrick (winner);
      }
      byte roundOver;
      byte effect;
      byte gameWinner;
      // && binds before ||, so the normal outcome applies unless the trick is drawn and some hand
      // is empty.
      if (computeRanks (0) != 0 && computeRanks (1) != 0 || winner != 2) {
        roundOver = isRoundOver();
        effect = roundOver == 1 ? applyCardEffect (winner, bonus) : (byte) 0;
        gameWinner = getGameWinner();
      }
      else {
        roundOver = 0;
        if (state == 3) {
          if (computeRanks (0) == 0) {
            effect = 0;
            gameWinner = 1;
          }
          else if (computeRanks (1) == 0) {
            effect = 0;
            gameWinner = 0;
          }
          else {
            effect = 0;
            gameWinner = 2;
          }
        }
        else {
          effect = 0;
          gameWinner = 2;
        }
      }
      // Result record: winner, category, both cards, both levels, state before the move, effect,
      // status, round-over flag and game winner.
      maskA[0] = (byte) winner;
      maskA[1] = category;
      maskA[2] = card0;
      maskA[3] = card1;
      maskA[7] = effect;
      maskA[4] = players[0].level;
      maskA[5] = players[1].level;
      maskA[8] = findFreeSlot();
      maskA[6] = (byte) previousState;
      maskA[9] = roundOver;
      maskA[10] = gameWinner;
      // Version 1 goes back to dealing (state 2) while the game lasts, otherwise to state 5.
      // Rounds go to 13 on a draw, to 12 when over and to 11 when the game is won. A non-dealer
      // who wins a trick takes the deal.
      switch (state) {
        case 3:
          if (gameWinner != 0 && gameWinner != 1) {
            if (winner != dealer && winner != 2) {
              dealer = nextPlayer (dealer);
            }
            state = 2;
            delay = 80;
            break;
          }
          state = 5;
          delay = 50;
          break;
        case 21:
        case 31:
        case 41:
        case 51:
        case 61:
        case 71:
          if (gameWinner != 0 && gameWinner != 1) {
            if (gameWinner == 2) {
              state = 13;
              break;
            }
            if (roundOver == 1) {
              state = 12;
              pendingState = 12;
              break;
            }
            if (winner != dealer && winner != 2) {
              dealer = nextPlayer (dealer);
            }
            state = pendingState;
            break;
          }
          state = 11;
          pendingState = 11;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Gives the dealer's animation for a round state; the other player gets one more. Unknown states
   * give 0.
   */
  private int stateToAnimation (int state) {
    int animation = 0;
    switch (state) {
      case 20:
      case 21:
        animation = 11;
        break;
      case 30:
      case 31:
        animation = 21;
        break;
      case 40:
      case 41:
        animation = 31;
        break;
      case 50:
      case 51:
        animation = 41;
        break;
      case 60:
      case 61:
        animation = 51;
        break;
      case 70:
      case 71:
        animation = 61;
        break;
    }
    return animation;
  }

  /**
   * Progresses through animation sub-states
   * @param state int
   * @return int
   */
  private int nextSubState (int state) {
    // Maps a round's deal state to its waiting state, and anything else to 0.
    int nextState;

    switch (state) {
      case 20:
        nextState = 21;
        break;
      case 30:
        nextState = 31;
        break;
      case 40:
        nextState = 41;
        break;
      case 50:
        nextState = 51;
        break;
      case 60:
        nextState = 61;
        break;
      case 70:
        nextState = 71;
        break;
      default:
        nextState = 0;
    }
    return nextState;
  }

  /**
   * Empties the hands and restarts the game (state 1 in version 1, state 10 otherwise); it always
   * returns true.
   */
  @Override
  public boolean isActive() {
    System.out.println ("Shuffle Pack");
    for (int i = 0; i < getPlayerCount(); ++i) {
      slotData[i][0] = 127;
    }
    state = (Engine.version == 1) ? 1 : 10;
    Engine.lastTick = 0;
    prevChoice = -1;
    lastChoice = -1;
    return true;

  }

  private void shuffleDeck() {
    int cardCount = getSize();

    int[] cards;
    cards = new int[cardCount];
    for (int i = 0; i < cardCount; i++) {
      // Card ids must stay below 127, because 127 marks the end of a list.
      cards[i] = (byte) i;
    }

    // the demo only shuffles the first six cards
    if (AppSettings.isDemo) {
      cardCount = 6;
    }
    // Three passes of random swaps; rankRow needs getSize() + 1 slots for the end marker.
    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < cardCount; j++) {
        int k = TrumpsGame.randomInt (cardCount);
        int card = cards[j];
        cards[j] = cards[k];
        cards[k] = card;
      }
    }
    for (cardCount = 0; cardCount < getSize(); ++cardCount) {
      rankRow[cardCount] = (byte) cards[cardCount];
    }
    rankRow[cardCount] = 127;
  }

}
