#!/usr/bin/env python3
"""Writes src/main/resources/666, the level tables read by GameScreen.loadAllData.

Format (fixed by GameScreen's read* helpers): every count is one signed byte, values are signed
bytes or big-endian shorts, and the elements of every array (and the rows of every matrix) are
stored last index first. The tables below are in natural index order; this script reverses them.
"""
import os
import struct

# ---- tutorial picture (RollGameScreen): 7 slots as x/y offsets from the centre of sprite 13
SLOT_X = [-30, -15, 0, 15, 30, -8, 8]     # 0..4 bottom row, 5 and 6 above it
SLOT_Y = [14, 14, 14, 14, 14, -10, -10]

# Hint sequences, one list per topic. Each sequence is a list of steps, each step a list of
# entries: [0,w,kind,colour,slot] place, [1,w,slot] roll (alone in its step), [2,w] matched,
# [3,w] removed, [4,w] loses a life, [5,w,colour] changes colour, [6] 250 ms pause.
W = [[6]]
SEQ_A = [  # kind 1, the joker; walkers per sequence 3, 5, 5
    [[[0, 0, 0, 0, 0], [0, 1, 0, 0, 1], [0, 2, 1, -1, 5]], W, W, [[1, 2, 2]],
     [[2, 0], [2, 1], [2, 2]], W, W, [[3, 0], [3, 1], [3, 2]], W, W],
    [[[0, 0, 0, 0, 0], [0, 1, 0, 0, 1], [0, 2, 0, 1, 3], [0, 3, 0, 1, 4], [0, 4, 1, -1, 6]], W, W, [[1, 4, 2]],
     [[2, 0], [2, 1], [2, 2], [2, 3], [2, 4]], W, W, [[3, 0], [3, 1], [3, 2], [3, 3], [3, 4]], W, W],
    [[[0, 0, 0, 2, 5], [0, 1, 0, 2, 6], [0, 2, 1, -1, 2], [0, 3, 0, 0, 0], [0, 4, 0, 0, 4]], W, W,
     [[1, 0, 1], [1, 1, 3]], [[2, 0], [2, 1], [2, 2]], W, W, [[3, 0], [3, 1], [3, 2]], W, W, W],
]
SEQ_B = [  # kind 2, the line unit; walkers 5, 5
    [[[0, 0, 0, 0, 0], [0, 1, 0, 0, 1], [0, 2, 2, 0, 5], [0, 3, 0, 1, 3], [0, 4, 0, 2, 4]], W, W, [[1, 2, 2]],
     [[2, 0], [2, 1], [2, 2]], W, W, [[3, 0], [3, 1], [3, 2], [3, 3], [3, 4]], W, W],
    [[[0, 0, 0, 1, 1], [0, 1, 2, 1, 2], [0, 2, 0, 1, 6], [0, 3, 0, 0, 0], [0, 4, 0, 2, 4]], W, W, [[1, 2, 3]],
     [[2, 0], [2, 1], [2, 2]], W, W, [[3, 0], [3, 1], [3, 2], [3, 3], [3, 4]], W, W],
]
SEQ_C = [  # kind 4, the armoured unit; walkers 6
    [[[0, 0, 4, 0, 5], [0, 1, 0, 0, 0], [0, 2, 0, 0, 1], [0, 3, 0, 1, 3], [0, 4, 0, 1, 4], [0, 5, 0, 1, 6]], W, W,
     [[1, 0, 2]], [[4, 0]], W, W, [[4, 0]], W, W, [[4, 0]], W, W,
     [[2, 0], [2, 1], [2, 2]], W, W, [[3, 0], [3, 1], [3, 2]], W, [[1, 5, 2]],
     [[2, 3], [2, 4], [2, 5]], W, W, [[3, 3], [3, 4], [3, 5]], W, W],
]
SEQ_D = [  # kind 8, the colour bomb; walkers 4, 5, 5
    [[[0, 0, 0, 0, 1], [0, 1, 0, 1, 2], [0, 2, 0, 0, 4], [0, 3, 8, -2, 5]], W, W, [[1, 3, 0]],
     [[2, 0], [2, 2], [2, 3]], W, W, [[3, 0], [3, 2], [3, 3]], W, W],
    [[[0, 0, 0, 1, 1], [0, 1, 0, 2, 3], [0, 2, 0, 1, 4], [0, 3, 0, 2, 0], [0, 4, 8, -2, 6]], W, W, [[1, 4, 2]],
     [[2, 0], [2, 1], [2, 2], [2, 3], [2, 4]], W, W, [[3, 0], [3, 1], [3, 2], [3, 3], [3, 4]], W, W],
    [[[0, 0, 0, 2, 0], [0, 1, 0, 0, 1], [0, 2, 0, 2, 2], [0, 3, 0, 0, 3], [0, 4, 8, -2, 5]], W, W, [[1, 4, 4]],
     [[2, 1], [2, 3], [2, 4]], W, W, [[3, 1], [3, 3], [3, 4]], W, W],
]

# ---- mode 2, the sort puzzle: units and colour groups per world (list entries 0, 6, 2, 3, 4)
UNIT_COUNTS = [6, 6, 8, 9, 9, 9, 8]
GROUP_COUNTS = [2, 2, 2, 3, 3, 3, 4]

# ---- modes 1 (against the clock) and 3 (no clock): worlds 0..5 = board types 0..5, levels 1..8
WAVE_GOALS = [[15, 33, 54, 78, 105, 135, 168]] * 6          # mode 1: units cleared to reach level 2..8
SLOT_COUNTS = [                                             # units on the board
    [9, 9, 10, 10, 11, 11, 12, 12],
    [10, 10, 10, 11, 11, 12, 12, 12],
    [12, 12, 12, 13, 13, 14, 14, 14],
    [14, 14, 15, 15, 16, 16, 17, 18],
    [14, 14, 15, 15, 16, 16, 17, 18],
    [16, 16, 17, 17, 18, 18, 18, 18],
]
SLOT_TYPES = [                                              # colours
    [3, 3, 3, 3, 3, 4, 4, 4],
    [3, 3, 3, 3, 3, 3, 4, 4],
    [3, 3, 3, 4, 4, 4, 4, 4],
    [4, 4, 4, 4, 4, 4, 4, 4],
    [4, 4, 4, 4, 4, 4, 5, 5],
    [4, 4, 4, 4, 5, 5, 5, 5],
]
# units cleared before a special kind (joker, line, armour, bomb) may come again
UNLOCK_DELAYS = [[[24 - 2 * l, 30 - 2 * l, 36 - 3 * l, 45 - 3 * l] for l in range(8)]] * 6
TIME_COSTS = [[20 + w + 2 * l for l in range(8)] for w in range(6)]   # mode 1: bar loss per second (of 1000)
WAVE_TARGETS = [12, 27, 45, 66, 90, 117, 147, 180, 216, 255, 297, 342, 390, 441, 495, 552, 612, 675, 741]

# ---- mode 0, the campaign: worlds 0..5 have levels 0..2, worlds 6..14 one level
START_TYPES = [0, 1, 2, 3, 4, 5, 6, 1, 2, 4, 3, 5, 0, 2, 6]
SCORE_GOALS = [[1500, 4000, 4000], [2000, 5000, 5000], [2500, 6000, 6000], [3000, 7000, 7000],
               [3500, 8000, 8000], [4000, 9000, 9000],
               [4000], [4000], [4500], [5000], [5500], [6000], [6000], [6500], [8000]]
LEVEL_TIMES = [20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 27]   # bar loss per second
REWARD_POINTS = [200, 250, 300, 350, 400, 450, 500, 500, 550, 600, 650, 700, 750, 800, 900]  # time-out cost
COUNT_GOALS = [18, 21, 24, 27, 30, 33]                      # level 1: units to clear
TYPE_SLOTS = [[9, 10, 10], [10, 11, 11], [12, 12, 13], [12, 15, 16], [14, 15, 16], [16, 17, 18],
              [12], [12], [14], [16], [17], [18], [12], [15], [14]]   # units
ALT_TYPE_SLOTS = [[3, 3, 3], [3, 3, 3], [3, 4, 4], [3, 4, 4], [4, 4, 4], [4, 4, 4],
                  [4], [3], [4], [4], [4], [4], [3], [4], [4]]       # colours
ALLOWED_MASKS = [[0, 0, 0], [1, 1, 1], [2, 3, 3], [4, 7, 7], [8, 15, 15], [15, 15, 15]] + [[15]] * 9
HINT_UNITS = [[-1, -1, -1], [0, -1, -1], [1, -1, -1], [2, -1, -1], [3, -1, -1], [-1, -1, -1]] + [[-1]] * 9
N = -1
MAX_COMBOS = [
    [[N, N, N, N]] * 3,
    [[9, N, N, N], [15, N, N, N], [15, N, N, N]],
    [[N, 9, N, N], [15, 18, N, N], [15, 18, N, N]],
    [[N, N, 9, N], [15, 18, 21, N], [15, 18, 21, N]],
    [[N, N, N, 12], [15, 18, 21, 24], [15, 18, 21, 24]],
    [[15, 18, 21, 24]] * 3,
] + [[[15, 18, 21, 24]]] * 9


def count(n):
    assert 0 <= n <= 127, n
    return struct.pack('b', n)


def byte_array(a):
    return count(len(a)) + b''.join(struct.pack('b', v) for v in reversed(a))


def short_array(a):
    return count(len(a)) + b''.join(struct.pack('>h', v) for v in reversed(a))


def nested(a, depth, leaf):
    if depth == 1:
        return leaf(a)
    return count(len(a)) + b''.join(nested(x, depth - 1, leaf) for x in reversed(a))


def byte_matrix(a):
    return nested(a, 2, byte_array)


def short_matrix(a):
    return nested(a, 2, short_array)


def byte_cube(a):
    return nested(a, 3, byte_array)


def byte_quad(a):
    return nested(a, 4, byte_array)


def main():
    out = [
        byte_array(SLOT_X), byte_array(SLOT_Y),
        byte_quad(SEQ_A), byte_quad(SEQ_B), byte_quad(SEQ_C), byte_quad(SEQ_D),
        byte_array(UNIT_COUNTS), byte_array(GROUP_COUNTS), short_matrix(WAVE_GOALS),
        byte_matrix(SLOT_COUNTS), byte_matrix(SLOT_TYPES), byte_cube(UNLOCK_DELAYS), byte_matrix(TIME_COSTS),
        short_array(WAVE_TARGETS), byte_array(START_TYPES), short_matrix(SCORE_GOALS), byte_array(LEVEL_TIMES),
        short_array(REWARD_POINTS), byte_array(COUNT_GOALS), byte_matrix(TYPE_SLOTS), byte_matrix(ALT_TYPE_SLOTS),
        byte_matrix(ALLOWED_MASKS), byte_matrix(HINT_UNITS), byte_cube(MAX_COMBOS),
    ]
    # Board's 33 tables (tileIds ... tileBonus): read but not used, so all empty.
    out += [short_array([])] + [byte_array([])] * 4 + [short_array([])] + [byte_array([])] * 8
    out += [byte_matrix([])] * 19
    here = os.path.dirname(os.path.abspath(__file__))
    path = os.path.join(here, '..', 'main', 'resources', '666')
    with open(path, 'wb') as f:
        f.write(b''.join(out))


if __name__ == '__main__':
    main()
