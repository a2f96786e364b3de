package moe.torrolin.morph.command
